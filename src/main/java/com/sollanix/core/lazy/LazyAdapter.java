/*
 * Paged list adapter on top of EndlessAdapter, wrapping a MyArrayAdapter that holds the first
 * page. cacheInBackground asks the LazyLoading callback for the next inclusive range of row
 * indexes and returns whether more data remains. mStartIndex_nextPage tracks the first row not yet
 * requested. appendCachedData is empty, so this adapter adds no rows itself; new rows must reach
 * the wrapped list through the callback. When totalRows is 0, the constructor attaches a no-data
 * empty view.
 */
package com.sollanix.core.lazy;

import android.app.ListActivity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.commonsware.cwac.endless.EndlessAdapter;
import com.sollanix.phonetaxi.R;

import java.util.List;

/**
 * 自动添加分页数据
 * 自动空数据视图、自动更新item视图
 * 继承 com.commonsware.cwac.endless.EndlessAdapter
 * 并实现:getPendingView、cacheInBackground
 * 并定义接口，以供主导模块实现
 * @param <T>
 */
public class LazyAdapter<T> extends EndlessAdapter {
	private static final String TAG="LazyAdapter";
    private Context mContext = null;
    private ListView mListView;
    private LazyLoading mLazyLoading=null;
    private int mItemResId=0;
    /**
     * First row index not yet requested; starts at the size of the first page.
     */
    private int mStartIndex_nextPage = 0;
    private int mPageSize = LazyConstant.PAGE_SIZE_LAZY;
    /**
     * Total row count the paging runs up to; 0 triggers the no-data view.
     */
    private int mTotalRows = 0;

	/**
	 * 
	 * @param listView
	 * @param context
	 * @param itemResId
	 * @param list 默认第一页的数据
	 * @param pageSize page size of request web service 
	 * @param totalRows
	 * @param lazyLoading
	 */
    public LazyAdapter(ListView listView, Context context, int itemResId,
            List<T> list, int pageSize, int totalRows, LazyLoading lazyLoading){
        // The given list becomes the wrapped adapter's backing list, and every row is bound
        // through lazyLoading.updateItemView.
        super(new MyArrayAdapter<T>(context, itemResId,list,lazyLoading));

        Log.d(TAG,"LazyAdapter()");
        mListView = listView;
        
        mContext = context;
        mItemResId=itemResId;
        
        // Example: a first page of 20 rows makes the next request start at index 20.
        mStartIndex_nextPage = list.size();//list内已经有数据了
        mPageSize=pageSize;
        mTotalRows=totalRows;
        
        mLazyLoading=lazyLoading;
        
        if(mTotalRows==0){//无数据
	    	Log.d(TAG,"no data.");
	    		View nodata=((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.nodata, null);
			    //ListActivity:addContentView		
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
			    
		    	// Starts GONE; once it is the ListView's empty view, the ListView switches its
		    	// visibility as the adapter becomes empty or not.
		    	nodata.setVisibility(View.GONE);
		    	Log.d(TAG,"mListView:"+mListView);
		    	// A ListActivity gets the view added to its content. Otherwise it goes into the
		    	// given ListView's parent, which must be a ViewGroup. With neither, no empty view
		    	// is attached.
		    	if(context instanceof ListActivity){
	        		((ListActivity) context).addContentView(nodata, params);
	    	    	((ListActivity) context).getListView().setEmptyView(nodata);			
	    		}else{
	    			if(mListView!=null){
	    				Log.d(TAG,"mListView.setEmptyView");
	    				((ViewGroup)mListView.getParent()).addView(nodata);
		    		    mListView.setEmptyView(nodata);
	    			}
	    		}
	    }
    }
    /**
     * 
     * @param listView
     * @param context
     * @param itemResId
     * @param list
     * @param totalRows
     * @param lazyLoading
     */
    public LazyAdapter(ListView listView, Context context, int itemResId, List<T> list,int totalRows,LazyLoading lazyLoading){
       this(listView, context, itemResId, list, LazyConstant.PAGE_SIZE_LAZY,totalRows, lazyLoading);
    }
    
    /**
     * 没有ListView
     * @param context
     * @param itemResId
     * @param list
     * @param totalRows
     * @param lazyLoading
     */
    public LazyAdapter(Context context, int itemResId, List<T> list,int totalRows,LazyLoading lazyLoading){
       this(null, context, itemResId, list, LazyConstant.PAGE_SIZE_LAZY,totalRows, lazyLoading);
    }
    /**
     * 加载下一页时显示的进度行
     */
    @Override
    protected View getPendingView(ViewGroup parent) {
    	Log.d(TAG,"getPendingView()");
    	View row = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.progressrow, null);
    	// Once every row has been requested, the pending row is still returned but hidden, so no
    	// spinner shows after the last record.
    	if(mStartIndex_nextPage>=mTotalRows){//have got the last record,hide progress bar
    		row.findViewById(R.id.progressBar1).setVisibility(View.GONE);
    		row.setVisibility(View.GONE);
    	}
        return row;
    }

    /**
     * 请求下一页的数据
	 * @return a boolean flag indicating if more data is available
     */
    @Override
    protected boolean cacheInBackground() {  
    	Log.d(TAG,"getWrappedAdapter().getCount()="+this.getWrappedAdapter().getCount()+",mTotalRows="+mTotalRows);
        // Example with 45 total rows, page size 20 and 20 rows loaded: rows 20..39 are requested
        // and the start becomes 40. With 40 rows loaded, the range is clamped to 40..44. Once the
        // wrapped count reaches 45, this returns false.
        if(this.getWrappedAdapter().getCount() < mTotalRows){
            int endIndex_nextPage = Math.min(mStartIndex_nextPage+mPageSize-1, mTotalRows-1);
            mLazyLoading.cacheNextPageData(mStartIndex_nextPage,endIndex_nextPage);
            mStartIndex_nextPage=endIndex_nextPage+1;
            return(true);
        }  
        Log.d(TAG,"cacheInBackground() return false");
        return(false);
    }
   
    @Override
    protected void appendCachedData() {   
    }

    /**
     * Implemented by the screen using the adapter: updateItemView binds one bean to a row view,
     * and cacheNextPageData fetches rows startIndex through endIndex, both inclusive.
     */
    public static interface LazyLoading{
    	public void updateItemView(View itemView, Object bean);
    	public void cacheNextPageData(int startIndex,int endIndex);
    }
}
