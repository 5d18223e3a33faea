/*
 * Shows a full-screen fare form seeded from the launching intent with fare, additional fee,
 * booking fee and trip id, and keeps on screen a total equal to the three amounts raised by a tip
 * percentage and rounded to two places. Fare and fee change by typing, through text watchers, or
 * in 0.01 steps when the plus and minus buttons are released; the tip button adds 10 percent. Each
 * change path ends in calculateamount, directly or through a watcher, which refreshes totalamount.
 * Submit sends all fields from an AsyncTask and closes the screen only when the server reports
 * success; cancel closes it at once.
 */
package com.sollanix.phonetaxi;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sollanix.phonetaxi.util.DialogUtil;
import com.sollanix.phonetaxi.util.HttpClientUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class Calculatefare extends ForceCloseExceptionHandalingActivity implements View.OnClickListener,View.OnTouchListener {

	private static final String TAG = "Calculatefare";
	Button add_fare;
	Button sub_fare;
	Button add_additionalfee;
	Button sub_additionalfee;
	EditText faretext;
	EditText additionalfee_text;
	TextView bookingfee_text;
	TextView tips_text;
	TextView totalamount_text;
	Button add_tip;
	Button submit;
	Button cancel;
    /**
     * fare, additionalfee and bookingfee are the inputs of calculateamount and are also read by
     * the submit task when it runs.
     */
    private double fare;
    private double additionalfee;
    private double bookingfee;
    /**
     * Tip percentage, starting at 0 and raised 10 at a time by the tip button; nothing on this
     * screen lowers it.
     */
    private int tips = 0;
    /**
     * Last value computed by calculateamount; submit sends this stored value rather than computing
     * it again.
     */
    private double totalamount;
    private String tripid = "0";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
	    // Both window settings come before setContentView, since Android rejects a window feature
	    // requested after the content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,       
	    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.calculatefare);
		Intent intent = this.getIntent();
		fare = intent.getDoubleExtra("fare", 0);
		additionalfee = intent.getIntExtra("additionalfee", 0);
		bookingfee = intent.getDoubleExtra("bookingfee", 0);
		// Replaces the "0" default; getStringExtra returns null when the intent has no such extra.
		tripid = intent.getStringExtra("tripid");
		
		setupdisplay();
	}
	public void setupdisplay()
	{

		add_fare = (Button)findViewById(R.id.btn_plusfare);
		sub_fare = (Button)findViewById(R.id.btn_subtractfare);
		add_additionalfee = (Button)findViewById(R.id.btn_plusfee);
		sub_additionalfee = (Button)findViewById(R.id.btn_subfee);
		add_tip = (Button)findViewById(R.id.btn_caltips_calculatefare);
		submit = (Button)findViewById(R.id.btn_submit_calculatefare);
		cancel = (Button)findViewById(R.id.btn_cancel_calculatefare);
		add_fare.setOnTouchListener(this);
		sub_fare.setOnTouchListener(this);
		add_additionalfee.setOnTouchListener(this);
		sub_additionalfee.setOnTouchListener(this);
		add_tip.setOnClickListener(this);
		submit.setOnClickListener(this);
		cancel.setOnClickListener(this);
		bookingfee_text = (TextView)findViewById(R.id.tv_standardbookingfee_calculatefare);
		tips_text = (TextView)findViewById(R.id.tv_caltips_calculatefare);
		totalamount_text = (TextView)findViewById(R.id.tv_caltotalamount_calculatefare);
		bookingfee_text.setText(String.valueOf(bookingfee));
		tips_text.setText(String.valueOf(tips));
		faretext = (EditText)findViewById(R.id.et_fare_calculatefare);
		additionalfee_text = (EditText)findViewById(R.id.et_additionalfee_calculatefare);
		faretext.setText((String.valueOf(fare)));
		additionalfee_text.setText(String.valueOf(additionalfee));
		faretext.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
              // Blank text is ignored and text that does not parse is dropped silently, so fare
              // keeps its last valid value while the user is mid-edit.
              if(!faretext.getText().toString().trim().equalsIgnoreCase(""))
              {
            	try {
            	fare = Double.valueOf(faretext.getText().toString().trim());
            	calculateamount();
            	} catch (NumberFormatException e) {
            	}
              }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        });
		additionalfee_text.addTextChangedListener(new TextWatcher()
        {
            public void afterTextChanged(Editable s)
            {
              if(!additionalfee_text.getText().toString().trim().equalsIgnoreCase(""))
              {
            	try {
            	  additionalfee = Double.valueOf(additionalfee_text.getText().toString().trim());
            	calculateamount();
            	} catch (NumberFormatException e) {
            	}
              }

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }
        });
		// The setText calls above ran before the watchers were added, so nothing has computed the
		// total yet; this call fills it in.
		calculateamount();
	}
	
	public void calculateamount()
	{
		// For example fare 20, fee 5, booking 3 and tips 10 give 28 × 110 / 100 = 30.8.
		totalamount = ((fare+additionalfee+bookingfee)*(tips+100)/100);
		totalamount = round(totalamount,2,BigDecimal.ROUND_HALF_DOWN);
		totalamount_text.setText(String.valueOf(totalamount));
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_caltips_calculatefare:
		{
			tips += 10;
			tips_text.setText(String.valueOf(tips));
			calculateamount();
		}
			break;
		case R.id.btn_submit_calculatefare:
		{
			Asyncinsert_trip_fare();
		}
			break;
		case R.id.btn_cancel_calculatefare:
		{
			finish();
		}
			break;
		default:
			break;
		}
	}
	public static double round(double unrounded, int precision, int roundingMode)
    {
        // new BigDecimal(double) keeps the exact binary value, so rounding acts on that: 0.125 is
        // exact and HALF_DOWN gives 0.12, while 2.675 is stored just below itself and gives 2.67.
        BigDecimal bd = new BigDecimal(unrounded);
        BigDecimal rounded = bd.setScale(precision, roundingMode);
        return rounded.doubleValue();
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only the finger lifting counts as a press; returning false in every case leaves the
		// event to the button's own touch handling.
		if (event.getAction() != MotionEvent.ACTION_UP)
			return false;
		switch (v.getId()) {
		case R.id.btn_plusfare:
		{
			fare = fare + 0.01;
			fare = round(fare, 2,BigDecimal.ROUND_HALF_DOWN);
			// setText also fires the fare watcher, which reparses the same value and recomputes,
			// so the total is updated twice.
			faretext.setText((String.valueOf(fare)));
			calculateamount();
		}
			break;
		case R.id.btn_subtractfare:
		{
			fare = fare - 0.01;
			fare = round(fare, 2,BigDecimal.ROUND_HALF_DOWN);
			faretext.setText((String.valueOf(fare)));
			calculateamount();
		}
			break;
		case R.id.btn_plusfee:
		{
			additionalfee = additionalfee + 0.01;
			additionalfee = round(additionalfee, 2,BigDecimal.ROUND_HALF_DOWN);
			// No explicit recompute here: this setText fires the fee watcher, which reparses the
			// value and calls calculateamount.
			additionalfee_text.setText((String.valueOf(additionalfee)));
		}
			break;
		case R.id.btn_subfee:
		{
			additionalfee = additionalfee - 0.01;
			additionalfee = round(additionalfee, 2,BigDecimal.ROUND_HALF_DOWN);
			additionalfee_text.setText((String.valueOf(additionalfee)));
		}
			break;
		default:
			break;
		}
		return false;
	}
	private void Asyncinsert_trip_fare(){
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>()
		{
			@Override
			protected String doInBackground(final String... params)
			{
				// The map is filled from the fields as they are when the worker thread runs and
				// sent under the "insert_trip_fare" name; the returned string is handled on the
				// main thread in onPostExecute.
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("tripid", tripid);
				map.put("fare", fare);
				map.put("additionalfee", additionalfee);
				map.put("bookingfee", bookingfee);
				map.put("tippercentage", tips);
				map.put("totalfare", totalamount);
				return HttpClientUtil.getJSONFromUrl("insert_trip_fare", map,Calculatefare.this);
			}

			protected void onPostExecute(final String result)
			{
				Log.e("TAg", "rowid is " + result);

				boolean saved = false;
				try {
					// Only a reply whose "response" is exactly "SUCCESS" closes the screen; a
					// parse error leaves saved false, so the error dialog shows and the user can
					// submit again.
					saved = new JSONObject(result).getString("response").equals("SUCCESS");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (!saved) {
					DialogUtil.showCommunicationError(Calculatefare.this, -1);
					return;
				}
				finish();

			}

			@Override
			protected void onPreExecute()
			{

			
				Log.e("TAg", "rowid is " + String.valueOf(tripid));
			}
		};
		task.execute("");		
	}

}
