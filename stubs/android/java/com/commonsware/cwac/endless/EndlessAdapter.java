/*
 * Stand-in for the CommonsWare cwac-endless EndlessAdapter (com.commonsware.cwac.endless.EndlessAdapter),
 * which no reachable registry serves. Written from this app's caller (core/lazy/LazyAdapter):
 * it shows the wrapped adapter's rows plus, while more data may come, a pending row at the end.
 * When the pending row is first shown, cacheInBackground() runs on a background thread; then,
 * on the main thread, appendCachedData() is called and the list is refreshed. Once
 * cacheInBackground() returns false (or throws) the pending row goes away for good.
 */
package com.commonsware.cwac.endless;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

public abstract class EndlessAdapter extends BaseAdapter {
	private static final String TAG = "EndlessAdapter";
	private final ListAdapter mWrapped;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private View mPendingView;
	private boolean mKeepOnAppending = true;
	private boolean mLoading;

	public EndlessAdapter(ListAdapter wrapped) {
		mWrapped = wrapped;
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/** The row shown at the end while the next data is being fetched. */
	protected abstract View getPendingView(ViewGroup parent);

	/** Runs off the main thread; returns whether more data may follow. */
	protected abstract boolean cacheInBackground();

	/** Runs on the main thread after cacheInBackground(). */
	protected abstract void appendCachedData();

	public ListAdapter getWrappedAdapter() {
		return mWrapped;
	}

	private boolean isPending(int position) {
		return mKeepOnAppending && position == mWrapped.getCount();
	}

	@Override
	public int getCount() {
		return mWrapped.getCount() + (mKeepOnAppending ? 1 : 0);
	}

	@Override
	public Object getItem(int position) {
		return isPending(position) ? null : mWrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return isPending(position) ? -1 : mWrapped.getItemId(position);
	}

	@Override
	public int getViewTypeCount() {
		return mWrapped.getViewTypeCount();
	}

	@Override
	public int getItemViewType(int position) {
		return isPending(position) ? Adapter.IGNORE_ITEM_VIEW_TYPE : mWrapped.getItemViewType(position);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return !isPending(position) && mWrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (!isPending(position)) {
			return mWrapped.getView(position, convertView, parent);
		}
		if (mPendingView == null) {
			mPendingView = getPendingView(parent);
		}
		if (!mLoading) {
			mLoading = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean more;
					try {
						more = cacheInBackground();
					} catch (RuntimeException e) {
						Log.e(TAG, "cacheInBackground failed", e);
						more = false;
					}
					final boolean keepOn = more;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							mKeepOnAppending = keepOn;
							appendCachedData();
							mPendingView = null;
							mLoading = false;
							notifyDataSetChanged();
						}
					});
				}
			}, TAG).start();
		}
		return mPendingView;
	}
}
