/*
 * Same flow as LongOperation, but longExcute returns a value that is handed to uiUpdate.
 * doInBackground stores the value in the result field, and the posted runnable reads that field
 * rather than the onPostExecute parameter. The progress dialog always uses the loading message,
 * and setShowDialog can turn it off before execute().
 */
package com.sollanix.core.lazy;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.sollanix.phonetaxi.R;

/**
 * 在后台线程执行任务，完成后把结果交给UI线程回调，执行期间可显示进度对话框
 */
public class LongOperationWithReturn extends AsyncTask<String, Void, Object> {

    private ProgressDialog dialog;
    private boolean showDialog=true;
    private ExcutionWithReturn excution;
    private Context context;
    private final Handler handler;
    private final Runnable runnable;
    /**
     * Written on the background thread and read later by the runnable on the handler's thread.
     */
    private Object result;
    private static final String TAG = "LongOperation";

    /**
     * showDialog:default true
     * @param context
     * @param excution
     */
    public LongOperationWithReturn(Context context,ExcutionWithReturn excution) {
        this.context = context;
        this.excution=excution;
        this.showDialog=true;
        // Bound to the Looper of the thread running the constructor, which decides where uiUpdate
        // runs.
        this.handler=new Handler();
        this.runnable=new Runnable() {
	    		public void run() {
	    			excution.uiUpdate(result);
	    		}
	    };
    }
    
    public interface ExcutionWithReturn {
    	/**
    	 * 子线程中执行的内容
    	 */
        public Object longExcute();
        /**
         * 回掉在UI线程中的内容
         */
        public void uiUpdate(Object result);
    }
    
    public LongOperationWithReturn setShowDialog(boolean showDialog){
    	this.showDialog=showDialog;
    	return this;
    }

    @Override
    protected Object doInBackground(String... params) {    	
    	result=excution.longExcute();
    	return result;
    }

    @Override
    protected void onPostExecute(final Object result) {
    	try{
	    	// If dismissing throws, the catch skips the post and uiUpdate is not called.
	    	if(showDialog)dialog.dismiss();
	        this.dialog=null;
	        handler.post(runnable);
	    } catch (Exception e) {
	    }
    }

    @Override
    protected void onPreExecute() {
    	if(showDialog){
	        dialog = new ProgressDialog(context);
	        dialog.setMessage(context.getText(R.string.loading));
	        dialog.setTitle(context.getText(R.string.loadinginfo));
	        dialog.show();
    	}
    }

    @Override
    protected void onProgressUpdate(Void... values) {}
}
