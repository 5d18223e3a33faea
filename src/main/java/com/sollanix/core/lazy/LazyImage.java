/*
 * Base class for list beans that carry an image. The image is kept as encoded bytes next to its
 * URL and an optional timestamp. ImageUtil converts between those bytes and a Bitmap, and
 * toFileName derives the key ImageLoader uses for its memory and file caches.
 */
package com.sollanix.core.lazy;

import android.graphics.Bitmap;

import com.sollanix.core.util.ImageUtil;

/**
 * 保存异步加载的图片及其url，以供ListView行的image引用
 */
public abstract class LazyImage {
	
	private byte[] imageBytes;
    private String image_url;
    private long timestamp;
    private static final long serialVersionUID = -516813856267475048L;

	public boolean hasLoadPhoto() {
		return imageBytes != null
				&& (imageBytes.length != 0);
	}
	
    public long getTimestamp(){
    	return timestamp;
    }
    
    public void setTimestamp(long timestamp){
    	this.timestamp=timestamp;
    }
    public byte[] getImageBytes() {
        return imageBytes;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }

    /**
     * Decodes the stored bytes on each call instead of keeping a Bitmap.
     */
    public Bitmap getImage() {
        return ImageUtil.byteToBitmap(getImageBytes());
    }

    public void setImage(Bitmap image) {
        setImageBytes(ImageUtil.bitmap2Bytes(image));
    }
    

    public String getImage_url(){
    	return this.image_url;
    }

    public void setImage_url(String image_url){
    	this.image_url = image_url;
    }
    /**
     * 由url生成缓存文件名，timestamp不为0时附加在后面
     * @return
     */
	public String toFileName() {
		// Example: "x:/img/a.png" with timestamp 7 gives "x_img_a.png_7". A null URL or one
		// without '/' gives "" (or "_7"), so such beans share one key.
		String fileName="";
		if(this.getImage_url()!=null&&this.getImage_url().indexOf("/")!=-1){
			fileName=this.getImage_url().replaceAll("/", "_").replaceAll(":", "");	
		}
		System.out.println("fileName="+fileName+(timestamp==0?"":"_"+timestamp));
		return fileName+(timestamp==0?"":"_"+timestamp);
	}
}
