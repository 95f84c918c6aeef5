/*
 * Shows a date picker and a time picker and returns the chosen moment to the caller as one string.
 * onCreate reads a start value and a limit mode from the launching Intent, or from the saved state
 * after a restart. It applies the limit to the date picker, then fills the pickers from the start
 * value or sets the hour to now. OK builds the string and returns RESULT_OK; Cancel returns
 * RESULT_CANCELED with no data.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DatetimeActivity extends BaseActivity {
	
	private DatePicker dtpDate;
	private TimePicker tpkTime;
	/**
	 * Start value as year, month 1..12, day, hour, minute; null or a zero year means none was
	 * given.
	 */
	private int[] inDatetime;
	/**
	 * 0 means no limit, 1 allows only now and later, 2 allows only up to now.
	 */
	private int limit_flag = 0;
	
	//Returns the picked date and time as the result Intent
	private void sendData(){
		int year = dtpDate.getYear();
		int month = dtpDate.getMonth() + 1; //DatePicker pos.=0 to 11
		int day = dtpDate.getDayOfMonth();
		String datePart = year + "-" + getStringDateFromInteger(month)
				+ "-" + getStringDateFromInteger(day);

		String timePart = getStringDateFromInteger(tpkTime.getCurrentHour())
				+ ":" + getStringDateFromInteger(tpkTime.getCurrentMinute())
				+ ":00";
		// Seconds are always 00, so the result reads year-month-day hour:minute:00, with dashes,
		// one space and colons.
		Intent dataIntent = new Intent();
		dataIntent.putExtra("result", datePart + " " + timePart);
        setResult(RESULT_OK, dataIntent);
		finish();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_datetime);
		// The window is stretched to full size only on phone screens.
		if (getResources().getString(R.string.screen_type).equals("phone")) {
			getWindow().setLayout(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
		}

		// Get data from intent (or from the saved state)
		Intent intent = getIntent();
		// After a restart the saved inputs take priority over the Intent, so the limit and start
		// value survive recreation.
		if(savedInstanceState !=null){
			inDatetime = savedInstanceState.getIntArray("in_date");
			limit_flag = savedInstanceState.getInt("limit_flag");
		}else{
			inDatetime = intent.getIntArrayExtra("in_date"); 
			limit_flag = intent.getIntExtra("limit_flag", 0);
		}

		dtpDate = (DatePicker) findViewById(R.id.datePicker1);
		tpkTime = (TimePicker) findViewById(R.id.timePicker1);
		
		//Ограничивает выбор дат относительно текущего момента
		if (BaseApp.API_LEVEL >= 11){
			long max = System.currentTimeMillis();
			try{
				if (limit_flag == 1) { //from now on
					// The minimum is set 10 s in the past so the current moment is not already
					// below it.
					dtpDate.setMinDate(max - 10000L);
				} else if (limit_flag == 2) { //up to now
					dtpDate.setMaxDate(max);
				}
			}catch(IllegalStateException e){
				Log.d("CIGA TEST", "DatetimeActivity IllegalStateException:" + e);
				sendGASimpleExeption("DatetimeActivity:onCreate. IllegalStateException:" + e, true);
			}
		}
		
		if (getStartWeekDay() == 1){
			tpkTime.setIs24HourView(true);
		}
		if (inDatetime!=null && inDatetime[0] != 0) { //a date+time was passed in
			try {
				dtpDate.updateDate(inDatetime[0], inDatetime[1]-1, inDatetime[2]); //DatePicker pos.=0 to 11
				tpkTime.setCurrentHour(inDatetime[3]);
				tpkTime.setCurrentMinute(inDatetime[4]);
				
			} catch (Exception e) {
				sendGASimpleExeption("DatetimeActivity. dtpDate.updateDate. Exception:" + e, false);
			}
		} else { // no date passed in - set the hour for Now
			try{
				Date now  = new Date();
				Calendar cal = GregorianCalendar.getInstance();
				cal.setTime(now);
				int nowHour = cal.get(Calendar.HOUR_OF_DAY);
				// Only the hour follows the clock; the minute and the date keep what the pickers
				// start with.
				tpkTime.setCurrentHour(nowHour);
			}catch(Exception e){
				sendGASimpleExeption("DatetimeActivity:onCreate. Exception:" + e, true);
			}
		}
		
		
		Button btnOk = (Button) findViewById(R.id.btnCustomSmokeComplete);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendData();
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.btnCustomSmokeCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        setResult(RESULT_CANCELED);
				finish();
			}
		});
 	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the inputs are saved; onCreate applies them to the pickers again.
		outState.putIntArray("in_date", inDatetime);
		outState.putInt("limit_flag", limit_flag);
	}
	
}
