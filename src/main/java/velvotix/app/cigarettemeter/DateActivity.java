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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;

/**
 * Shows one or two date pickers and returns the chosen dates to the caller. Dates travel as String
 * arrays [year, month 1-12, day] under "start_date" and "end_date", read from the intent or from
 * saved state. Complete writes the picker values back into those same arrays and returns them with
 * RESULT_OK; Cancel returns RESULT_CANCELED. On API 11 and above the pickers are limited to the
 * span from app registration up to the current moment.
 */
public class DateActivity extends BaseActivity
{	
	DatePicker dtpStart;
	DatePicker dtpEnd;
	/**
	 * Filled in onCreate and expected to hold three elements, since onCreate and the Complete
	 * handler index 0 to 2.
	 */
	String[] arrStartDate=null;
	String[] arrEndDate=null;
	/**
	 * When true, the end picker, its label and the description are hidden; the end array is still
	 * returned from the end picker's value.
	 */
	boolean single_date=false;
	
	private static final String GA_SCREEN_LABEL = "DATE SCREEN";
	
	private void sendData(){
		Intent intent = new Intent();
		intent.putExtra("start_date", arrStartDate);
		intent.putExtra("end_date", arrEndDate);
		setResult(RESULT_OK, intent);
        finish();
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_date);
		
		// если screen type равен phone
		String screenTypeStr = getResources().getString(R.string.screen_type);
		// On phones the window fills the screen instead of keeping its layout size.
		if(screenTypeStr.equals("phone")) getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		
		Intent intInc = getIntent();
		// Saved state has priority over the intent, so values stored in onSaveInstanceState are
		// restored after recreation.
		if(savedInstanceState != null) {
			arrStartDate = savedInstanceState.getStringArray("start_date");
			arrEndDate = savedInstanceState.getStringArray("end_date");
			single_date =  savedInstanceState.getBoolean("single_date",false);
		}
		else{
			arrStartDate = intInc.getStringArrayExtra("start_date");
			arrEndDate = intInc.getStringArrayExtra("end_date");
			single_date =  intInc.getBooleanExtra("single_date",false);
		}
		
		if(single_date){
			TextView txtDateDlgLabel = (TextView) findViewById(R.id.txtDateDialog_label);
			txtDateDlgLabel.setText(R.string.txtDateDialogOne_label);
			TextView txtDateDlgDescript =  (TextView) findViewById(R.id.txtDateDialog_descript);
			RelativeLayout layEndCalCont =  (RelativeLayout) findViewById(R.id.layCalendarEndCont);
			TextView lblCalCont1 =  (TextView) findViewById(R.id.lblDateStart);
			layEndCalCont.setVisibility(View.GONE);
			lblCalCont1.setVisibility(View.GONE);
			txtDateDlgDescript.setVisibility(View.GONE);
		}
		
		// инициализация date picker
		dtpStart = (DatePicker) findViewById(R.id.dtpDateStart);
		dtpEnd = (DatePicker) findViewById(R.id.dtpDateEnd);
		
		if (BaseApp.API_LEVEL>=11) {
			try{
				// Ограничение диапазона календаря датой регистрации и текущим моментом
				long currentTimeMiliseconds=System.currentTimeMillis();
				long rightAppRegTimestamp=getAppRegTimestamp();
				// If registration was at most one day (86,400,000 ms) ago, the minimum date is
				// moved back one more day; otherwise it is the registration time itself.
				if(currentTimeMiliseconds-rightAppRegTimestamp<=24*60*60*1000){
						dtpEnd.setMinDate(rightAppRegTimestamp-24*60*60*1000);
						dtpStart.setMinDate(rightAppRegTimestamp-24*60*60*1000);
				}
				else {
					dtpEnd.setMinDate(rightAppRegTimestamp); 
					dtpStart.setMinDate(rightAppRegTimestamp); 
				}
				dtpEnd.setMaxDate(currentTimeMiliseconds);
				dtpStart.setMaxDate(currentTimeMiliseconds);
			}
			catch(IllegalStateException e){ 
				Log.d("CIGA TEST", "DateActivity IllegalStateException:"+e);
			}
		}
		// The arrays hold months 1-12 while DatePicker uses 0-11, hence the -1 here and the +1
		// when reading back; for example "3" opens month index 2.
		dtpStart.updateDate(Integer.parseInt(arrStartDate[0]), Integer.parseInt(arrStartDate[1]) -1, Integer.parseInt(arrStartDate[2]));
		dtpEnd.updateDate(Integer.parseInt(arrEndDate[0]), Integer.parseInt(arrEndDate[1]) -1 , Integer.parseInt(arrEndDate[2]));
		
		Button btnComplete=(Button)findViewById(R.id.btnPeriodComplete);
		
		btnComplete.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				int eYear = dtpStart.getYear();
				int eMonth = dtpStart.getMonth()+1;
				int eDay = dtpStart.getDayOfMonth();	
				// The incoming arrays are changed in place, with month and day formatted through
				// getStringDateFromInteger.
				arrStartDate[0] = Integer.toString(eYear);
				arrStartDate[1] = getStringDateFromInteger(eMonth);
				arrStartDate[2] = getStringDateFromInteger(eDay);
				eYear = dtpEnd.getYear();
				eMonth = dtpEnd.getMonth()+1;
				eDay = dtpEnd.getDayOfMonth();
				arrEndDate[0] = Integer.toString(eYear);
				arrEndDate[1] = getStringDateFromInteger(eMonth);
				arrEndDate[2] = getStringDateFromInteger(eDay);			  
				sendData();
			}
		});
		
		Button btnCancel=(Button)findViewById(R.id.btnPeriodCancel);
		
		btnCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				setResult(RESULT_CANCELED);
				finish();
 			}	
		});
		BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the arrays and the mode so onCreate can rebuild the same dialog.
		outState.putStringArray("start_date",arrStartDate);
		outState.putStringArray("end_date",arrEndDate);
		outState.putBoolean("single_date",single_date);
	}

	@Override
	public void onStart() {
	    super.onStart();
	    BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}
}
