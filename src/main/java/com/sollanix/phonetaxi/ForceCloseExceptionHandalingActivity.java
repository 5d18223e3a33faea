/*
 * Installs a process-wide uncaught exception handler when the activity is created. On a crash the
 * handler builds a report of user id, device manufacturer, OS release and the throwable with its
 * stack frames joined by <br/>, URL-encodes the log and posts it as insert_error_log. It then
 * prints the trace, finishes the activity and kills the process. writelog builds a shorter report
 * inside a LongOperation and ends the process the same way from uiUpdate.
 */
package com.sollanix.phonetaxi;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.sollanix.core.lazy.LongOperation;
import com.sollanix.phonetaxi.preferences.Preferences;
import com.sollanix.phonetaxi.util.HttpClientUtil;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * 程序强行关闭的异常处理
 **/
public class ForceCloseExceptionHandalingActivity extends FragmentActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //将系统默认的 UncaughtException 处理器替换为自定义处理器

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
         
           @Override
           public void uncaughtException(final Thread paramThread, final Throwable paramThrowable) {
              try{
                  Map<String, String> map = new HashMap<String, String>();
                  map.put("uid", String.valueOf(Preferences.getUserId(ForceCloseExceptionHandalingActivity.this)));
                  map.put("manufacturer", Build.MANUFACTURER);
                  map.put("aversion", Build.VERSION.RELEASE);
                  // Example: a NullPointerException with two frames gives
                  // "java.lang.NullPointerException<br/>frame1<br/>frame2<br/>" before encoding.
                  String errorlog = paramThrowable.toString() + "<br/>"; 
                  for (StackTraceElement ste : paramThrowable.getStackTrace()) 
                  { 
                  	errorlog += ste + "<br/>";
                  } 
                  map.put("errorlog", URLEncoder.encode(errorlog,"utf-8"));

                  // The report is sent on the crashing thread before the process is killed. If
                  // anything here throws, the process is killed without the report.
                  HttpClientUtil.performWEBSERVICEMulti("insert_error_log", map, String.class, ForceCloseExceptionHandalingActivity.this);
                  myHandaling(paramThread, paramThrowable);
              }catch(Exception e){
                  e.printStackTrace();
                  myHandaling(paramThread, paramThrowable);
              }
          }
      });
    }

    private void writelog(final Thread paramThread, final Throwable paramThrowable) {
       
        new LongOperation(this, new LongOperation.Excution() {

            @Override
            public void longExcute() {
                try{
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("uid", String.valueOf(Preferences.getUserId(ForceCloseExceptionHandalingActivity.this)));
                    map.put("manufacturer", Build.MANUFACTURER);
                    map.put("aversion", Build.VERSION.RELEASE);
                    // This report holds only the thread's string form and the stack trace array's
                    // default toString, not its individual frames.
                    map.put("errorlog", URLEncoder.encode("paramThread:" + String.valueOf(paramThread) + ", paramThrowable:" + paramThrowable.getStackTrace(),"utf-8"));
                    HttpClientUtil.performWEBSERVICEMulti("insert_error_log", map, String.class, ForceCloseExceptionHandalingActivity.this);
                }catch(Exception e){
                    e.printStackTrace();
                   
                }
            }

            @Override
            public void uiUpdate() {
                myHandaling(paramThread, paramThrowable);
            }
        }); 
    }

   /**
    * 异常处理方法
    * @param paramThread 当前异常线程
    * @param paramThrowable 异常。可用ex.getMessage()获得描述信息
    */
   
   public void myHandaling(Thread paramThread, Throwable paramThrowable) {        
      paramThrowable.printStackTrace();
      Log.e("Alert", "Lets See if it Works !!!"
              + "paramThread:::" + paramThread + "paramThrowable:::" + paramThrowable);
      // finish is called before killProcess, which ends the process immediately, so nothing runs
      // after this method.
      finish();
      android.os.Process.killProcess(android.os.Process.myPid());
   }
  

}
