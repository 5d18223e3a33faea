/*
 * Loads images for ImageViews off the UI thread by trying, in order, the bitmap held by the
 * LazyImage, the memory cache, and then, on one background thread, the cache file and finally an
 * HTTP download. displayImage records which file name each ImageView currently wants in a weak
 * map. It then paints whatever it already has, or a placeholder, and pushes a PhotoToLoad onto a
 * shared stack. PhotosLoaderThread waits on that stack, pops the newest task, fetches the bitmap
 * and caches it in memory. It posts a BitmapDisplayer to the view's Activity only if the view
 * still maps to the same file name.
 */
package com.sollanix.core.lazy;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.sollanix.core.util.ImageUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

/**
 * 异步加载图片
 * <p>4级缓存：
 * 优先级从高到低：LazyImage.getImage() > 内存缓存 > 文件缓存 >web服务器获取最新数据
 * imageLoader.displayImage(bean, imageView);//后台获取图片，并在UI显示
 */
public class ImageLoader {
	private static final String TAG="ImageLoader";
	
    /**
     * Keyed by LazyImage.toFileName(); the UI thread reads it in displayImage while the loader
     * thread writes to it.
     */
    private MemoryCache memoryCache=new MemoryCache();
    private FileCache fileCache;
    /**
     * Holds the file name of the image each ImageView last asked for, so a recycled row never
     * shows a stale image. The loader reads it on its own thread, which is why the map is
     * synchronized; weak keys let discarded views be collected.
     */
    private Map<ImageView, String> imageViews=Collections.synchronizedMap(new WeakHashMap<ImageView, String>());    
    private PhotosQueue photosQueue=new PhotosQueue();
    /**
     * One worker serves every request; it is started in queuePhoto when the first task is queued,
     * not in the constructor.
     */
    private PhotosLoaderThread photoLoaderThread=new PhotosLoaderThread();

    /**
     * Shown while loading and when a load returns null; a value of 0 or less makes displayImage
     * clear the view instead of showing a placeholder.
     */
    private int defaultImageResId=0;
    
    public ImageLoader(Context context,int defaultImageResId){
    	// One step below normal priority so decoding and downloading compete less with the UI
    	// thread.
    	photoLoaderThread.setPriority(Thread.NORM_PRIORITY-1);
        fileCache=new FileCache(context);
        this.defaultImageResId=defaultImageResId;
    }
    
    public void displayImage(LazyImage lazyImage, ImageView imageView) {
    	displayImage(lazyImage, imageView, true);
    }
    
    /**
     * Bitmap | memory | File | network | default
     * @param lazyImage
     * @param imageView
     * @param saveDisk false：不使用文件缓存，直接从网络获取
     */
    public void displayImage(LazyImage lazyImage, ImageView imageView, boolean saveDisk) {
    	// Recorded before any branch, so a load still pending for this view with another image
    	// finds a different tag and is not displayed.
    	imageViews.put(imageView, lazyImage.toFileName());
    	
        // First level: bytes already stored in the bean, which getImage() decodes.
        if(lazyImage.getImage()!=null){
			imageView.setImageBitmap(lazyImage.getImage());
			Log.d(TAG,"----LazyImage cache:"+lazyImage.toFileName());
        }else{
            Bitmap bmp = memoryCache.get(lazyImage.toFileName());
            if(bmp!=null){   
            	// Copies the memory hit back into the bean so later calls take the first branch.
            	lazyImage.setImage(bmp);
    			imageView.setImageBitmap(bmp);    			
    			Log.d(TAG,"----MEMORY cache:"+lazyImage.toFileName());
            }else {
        		if(defaultImageResId>0){
        			imageView.setImageResource(defaultImageResId);//获取图片之前，默认一个图片
        		}else{
        			imageView.setImageBitmap(null);
        		}
        		// With no URL there is nothing to fetch, so the view keeps the placeholder or
        		// empty image.
        		if(lazyImage.getImage_url()!=null){//Bitmap和url都没有,空的bean...
	                queuePhoto(lazyImage, imageView,saveDisk); 
        		}
            }
        }//Bitmap
        
    }
    
    /**
     * Runs on the UI thread. It first drops any older pending task for the same view, so a
     * scrolling list does not load images for rows it has left, then pushes the new task and wakes
     * the loader.
     */
    private void queuePhoto(LazyImage lazyImage, ImageView imageView,boolean saveDisk){   
        photosQueue.clean(imageView);
        PhotoToLoad p=new PhotoToLoad(lazyImage, imageView, saveDisk);
        synchronized(photosQueue.photosToLoadStack){
            photosQueue.photosToLoadStack.push(p);
            photosQueue.photosToLoadStack.notifyAll();
        }
        
       //start thread if it's not started yet
        if(photoLoaderThread.getState()==Thread.State.NEW)
            photoLoaderThread.start();
    }

    
    /**
     * Runs on the loader thread. With saveDisk false it fetches straight from the URL through
     * ImageUtil and does not store the result in the bean. Otherwise it tries the cache file
     * first, and on a miss it downloads into that same file and decodes it. Returns null when
     * every step fails.
     */
    private Bitmap getBitmap(LazyImage lazyImage,boolean saveDisk) {
    	Bitmap b=null;
    	if(!saveDisk){
    		b=ImageUtil.returnBitMap(lazyImage.getImage_url());
    	}else{//save cache    	    
	        // The same file serves both as the cache lookup and as the download target.
	        File f=fileCache.getFile(lazyImage);
	        b=ImageUtil.file2Bitmap(f);
	        if(b!=null){
	        	lazyImage.setImage(b);
				Log.d(TAG,"----FILE cache:"+lazyImage.toFileName());
	        	return b;
	        }
	        
	        
	        try {
	            //from web
	            URL imageUrl = new URL(lazyImage.getImage_url());
	            HttpURLConnection conn=(HttpURLConnection)imageUrl.openConnection();
	            // 30-second limits make a stalled connection fail instead of holding the single
	            // loader thread, which every queued image waits on.
	            conn.setConnectTimeout(30000);
	            conn.setReadTimeout(30000);
	            InputStream is=conn.getInputStream();
	            // The body is written to the file and then decoded from it, so the next request
	            // for this bean is served by the file branch.
	            ImageUtil.inputStream2File(is, f);	
	            lazyImage.setImage(ImageUtil.file2Bitmap(f));
				Log.d(TAG,"----WEB URL:"+lazyImage.toFileName());
	            return lazyImage.getImage();
	        } catch (Exception e){//regardless of any exception ignores  and loads of application default image.
	           
	        }
    	}
    	
        // Reached on the direct-URL path, or after a failed download, where b is still null from
        // the file miss.
        return b;
    }
    
    /**
     * Task for the queue
     *
     */
    private class PhotoToLoad {
        public LazyImage lazyImage;
        public ImageView imageView;
        public boolean saveDisk;
        
        public PhotoToLoad(LazyImage l, ImageView i,boolean s) {
            lazyImage=l;
            imageView=i;
            saveDisk=s;
        }
    }
    
    /**
     * Pending requests are kept in a Stack, so the most recently requested image is loaded first;
     * callers synchronize on the stack itself.
     */
    class PhotosQueue {
        private Stack<PhotoToLoad> photosToLoadStack=new Stack<PhotoToLoad>();
        
        public void clean(ImageView image){
            // The index advances only when nothing was removed, because a removal shifts later
            // elements down. The loader thread pops under the same lock.
            synchronized(photosToLoadStack){
            for(int j=0 ;j<photosToLoadStack.size();){
                if(photosToLoadStack.get(j).imageView==image)
                    photosToLoadStack.remove(j);
                else ++j;
            }
            }
        }
    }
    
    class PhotosLoaderThread extends Thread {
        /**
         * Loops until interrupted. It sleeps while the stack is empty and pops one task under the
         * lock. It then loads the image outside the lock, so the UI thread can keep queuing
         * meanwhile.
         */
        public void run() {
            try {
                while(true) {
                    //thread waits until there are images to load
                    synchronized(photosQueue.photosToLoadStack) {
                        if(photosQueue.photosToLoadStack.size()==0) {
                            // Being interrupted while waiting throws InterruptedException, which
                            // the outer catch turns into the end of the thread.
                            photosQueue.photosToLoadStack.wait();
                        }
                    }
                	if (photosQueue.photosToLoadStack.size()!=0) {
	                    PhotoToLoad photoToLoad;
	                    synchronized(photosQueue.photosToLoadStack){
	                        // Re-checked under the lock because the UI thread's clean() may have
	                        // emptied the stack since the unlocked check.
	                        if(photosQueue.photosToLoadStack.size()==0) continue;
	                        photoToLoad=photosQueue.photosToLoadStack.pop();
	                    }
	                    
                    Bitmap bmp=getBitmap(photoToLoad.lazyImage, photoToLoad.saveDisk);
                    memoryCache.put(photoToLoad.lazyImage.toFileName(), bmp);
                    String tag=imageViews.get(photoToLoad.imageView);//only display if the ImageView has not been reused for another image
                    // Example: a row view asked for image A and was then reused for B. imageViews
                    // now holds B's name, so A's bitmap stays cached but is not shown.
                    if(tag!=null && tag.equals(photoToLoad.lazyImage.toFileName())){
                        BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad.imageView);
                        // The view's context must be an Activity, because the bitmap has to be set
                        // on its UI thread.
                        Activity a=(Activity)photoToLoad.imageView.getContext();
                        a.runOnUiThread(bd);
                    }
                }
                    
                // Thread.interrupted() also clears the flag; stopThread() ends the loop either
                // here or through wait().
                if(Thread.interrupted())
                    break;
                }
            } catch (InterruptedException e) {}
        }
    }
    

    /**
     * Posted to the UI thread. It shows the loaded bitmap, or defaultImageResId when loading
     * returned null.
     */
    class BitmapDisplayer implements Runnable {//display bitmap in the UI thread
        Bitmap bitmap;
        ImageView imageView;
        public BitmapDisplayer(Bitmap b, ImageView i){
        	bitmap=b;
        	imageView=i;
        }
        public void run(){
            if(bitmap!=null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageResource(defaultImageResId);
        }
    }

    /**
     * Once the loader has ended it is not started again, because queuePhoto starts the thread only
     * while its state is NEW.
     */
    public void stopThread(){
        photoLoaderThread.interrupt();
    }
    
    /**
     * Images already stored as bytes in LazyImage beans are not affected and still take the first
     * branch of displayImage.
     */
    public void clearCache() {
        memoryCache.clear();
        fileCache.clear();
    }

    public void clearMemoryCache() {
        memoryCache.clear();
    }
   
    
}
