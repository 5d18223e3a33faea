/*
 * ArrayAdapter whose rows come from a caller-chosen layout. getView reuses the recycled view when
 * one is given, otherwise inflates mItemResId, and hands the view and its item to
 * LazyLoading.updateItemView for all binding.
 */
package com.sollanix.core.lazy;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * 继承ArrayAdapter，重载getView，通过LazyLoading接口更新itemView
 */
class MyArrayAdapter<T> extends ArrayAdapter<T> {

    private Context mContext = null;
    private int mItemResId=0;
    private LazyAdapter.LazyLoading mLazyLoading=null;
    
    public MyArrayAdapter(Context context, int itemResId,List<T> list,LazyAdapter.LazyLoading lazyLoading) {
        // getView below inflates mItemResId itself, so the 0 passed here is not used for list
        // rows.
        super(context, 0, list);         
        mContext = context;
        mItemResId=itemResId;
        mLazyLoading=lazyLoading;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        
        if (vi == null) {
            LayoutInflater inflater = 
                (LayoutInflater)this.mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(this.mItemResId, null);
        }

        T bean = getItem(position);
        // Also called for recycled views, so the callback has to set every field of the row, not
        // only those that differ from the default.
        mLazyLoading.updateItemView(vi, bean);
        
        return vi;
    }
}
