/*
 * Runs Excution.longExcute on the AsyncTask background thread, optionally behind a non-cancelable
 * progress dialog that onPreExecute shows and onPostExecute dismisses. onPostExecute then posts
 * uiUpdate through a Handler made in the constructor. That Handler binds to the constructing
 * thread's Looper, so the object must be built on the UI thread for uiUpdate to run there. The
 * setters return this for chaining before execute().
 */
package com.sollanix.core.lazy;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.sollanix.phonetaxi.R;

/**
 * 在后台线程执行任务，完成后在UI线程回调，执行期间可显示进度对话框
 */
public class LongOperation extends AsyncTask<String, Void, String> {

    private ProgressDialog dialog;
    private boolean showDialog=true;
    private Excution excution;
    private Context context;
    private final Handler handler;
    private final Runnable runnable;
	/**
	 * String resource for the dialog message; replaced by setWarningMsg.
	 */
	private int warningMsgID=R.string.loading;
    private static final String TAG = "LongOperation";

    /**
     * showDialog:default true
     * @param context
     * @param excution
     */
    public LongOperation(Context context,Excution excution) {
        this.context = context;
        this.excution=excution;
        this.showDialog=true;
        // Bound to the Looper of the thread running the constructor.
        this.handler=new Handler();
        this.runnable=new Runnable() {
	    		public void run() {
	    			excution.uiUpdate();
	    		}
	    };
    }
    
    public interface Excution {
    	/**
    	 * 子线程中执行的内容
    	 */
        public void longExcute();
        /**
         * 回掉在UI线程中的内容
         */
        public void uiUpdate();
    }
    
    public LongOperation setShowDialog(boolean showDialog){
    	this.showDialog=showDialog;
    	return this;
    }
    
    public LongOperation setWarningMsg(int warningMsgID){
    	this.warningMsgID=warningMsgID;
    	return this;
    }

    @Override
    protected String doInBackground(String... params) {
    	excution.longExcute();
    	return null;
    }

    @Override
    protected void onPostExecute(final String result) {
    	try{
	    	// If dismissing throws, the catch skips the post below and uiUpdate is not called.
	    	if(showDialog)dialog.dismiss();
	        this.dialog=null;
	        // Posting queues uiUpdate as a later message on the handler's thread, so it runs after
	        // onPostExecute returns.
	        handler.post(runnable);
	    } catch (Exception e) {
	    }
    }

    @Override
    protected void onPreExecute() {
    	if(showDialog){
	        dialog = new ProgressDialog(context);
	        dialog.setCancelable(false);
	        dialog.setMessage(context.getText(warningMsgID));
	        dialog.setTitle(context.getText(R.string.loadinginfo));
	        dialog.show();
    	}
    }

    @Override
    protected void onProgressUpdate(Void... values) {}
}
