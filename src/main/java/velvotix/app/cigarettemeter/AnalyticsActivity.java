/*
 * Shows smoking statistics for a period picked in a spinner. The last spinner entry is a custom
 * date range, which the user sets through DateActivity. getStat starts background tasks that read
 * the database and fill the info lines, a bar chart and a round chart. Values loaded in the
 * background (cigaTimeCount, cigaAV) are kept in fields so the help dialogs can quote them. Two
 * flags stop the unperiod figures and the longest no-smoke time from being loaded twice. Tasks are
 * cancelled in onStop and onDestroy, and onRestart starts them again for the selected period.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;

/**
 * Holds three kinds of shared state: the current period dates, the latest instance of each task,
 * and values that the help dialogs read later. All of these are read and written on the UI thread,
 * except the load flags, which doInBackground also reads.
 */
public class AnalyticsActivity extends BaseActivity {
// ===========================================================
// Final Fields
// ===========================================================
	private static final String GA_SCREEN_LABEL="ANALYTICS";

	/** Dialog constants */
	private static final int DATEPERIOD_DIALOG = 13;
	
	/**
	 * Ids passed to showDialog and received in onCreateDialog, one for each help icon.
	 * onCreateDialog also sends the id as the event label to Google Analytics.
	 */
	private static final int INFOLINE_HELP_DIALOG1 = 101;
	private static final int INFOLINE_HELP_DIALOG2 = 102;
	private static final int INFOLINE_HELP_DIALOG3 = 103;
	private static final int INFOLINE_HELP_DIALOG4 = 104;
	private static final int INFOLINE_HELP_DIALOG5 = 105;
	private static final int INFOLINE_HELP_DIALOG6 = 106;
	private static final int INFOLINE_HELP_DIALOG7 = 107;
	private static final int INFOLINE_HELP_DIALOG8 = 108;
	private static final int INFOLINE_HELP_DIALOG9 = 109;
	private static final int INFOLINE_HELP_DIALOG10 = 110;
	private static final int INFOLINE_HELP_DIALOG11 = 111;
	private static final int INFOLINE_HELP_DIALOG12 = 112;
	private static final int INFOLINE_HELP_DIALOG13 = 113;
	private static final int INFOLINE_HELP_DIALOG14 = 114;
	private static final int INFOLINE_HELP_DIALOG_T1A = 115;
	private static final int INFOLINE_HELP_DIALOG_T1B = 116;
	private static final int INFOLINE_HELP_DIALOG_T2A = 117;
	private static final int INFOLINE_HELP_DIALOG_T2B = 118;
	private static final int INFOLINE_HELP_DIALOG_T3 = 119;
	
// ===========================================================
// Fields
// ===========================================================
	private String cigaTimeCount = "0";		// "0" or value shown in the mean time help dialog
	private String cigaAV = "";				// "?" means there is no interval value
	
	private TextView btnPeriod;				// TextView which works as button
	/**
	 * Each field holds the most recent instance of its task. A task's onPreExecute cancels itself
	 * through this field, so the field must be set before execute() is called.
	 */
	private InfolineTask infolineTask;				// task to set Infoline
	private InitChartTask chartTask;				// task to set Chart
	private InitRChartTask roundChartTask;			// task to set RoundChart
	private noSmokeMaxTask noSmokeMaxTimeTask;				// task to set NoSmokeMAXTime
	
	/**
	 * The index periodList.length-1 is the custom date-range entry. Every other index loads stats
	 * with null start and end dates.
	 */
	private String[] periodList;			// Label list for time period
	
	/** DatePicker values for time period dialog */
	private String[] periodStart = null;
	/**
	 * Each array holds three parts of a date. The code joins them as [0]-[1]-[2] before passing
	 * them to getDiffDate, getDateInFormat and getStat. A null array means no custom range has
	 * been chosen yet.
	 */
	private String[] periodEnd = null;
	
	/** These flags means that this data loaded and there is no need to load this data again */
	private boolean unperiodDataLoaded = false;
	/**
	 * Both flags are set only in onPostExecute and are never reset in this class. Within one
	 * activity instance, a later period change skips these loads.
	 */
	private boolean noSmokeMaxDataLoaded = false;

// ===========================================================
// Usual Methods
// ===========================================================
	/**
	 * Method that will start loading different statistics for selected period 
	 * @param item = chose item from Spinner
	 * @param dateStart = start date of selected period
	 * @param dateEnd = end date of selected period
	 */
	private void getStat(int item, String dateStart, String dateEnd) {
		// A fresh task is created for each call because an AsyncTask instance can be executed only
		// once. Each of the three period tasks gets the spinner index as a string, followed by the
		// start and end dates.
		infolineTask = new InfolineTask();
		infolineTask.execute(new String[] {Integer.toString(item), dateStart, dateEnd});
		chartTask = new InitChartTask();
		chartTask.execute(new String[] {Integer.toString(item), dateStart, dateEnd});
		roundChartTask = new InitRChartTask();
		roundChartTask.execute(new String[] {Integer.toString(item), dateStart, dateEnd});
		// The longest no-smoke time does not depend on the period, so it is loaded only until one
		// load has succeeded.
		if(!noSmokeMaxDataLoaded){
			noSmokeMaxTimeTask = new noSmokeMaxTask();
			noSmokeMaxTimeTask.execute();						
		}
	}
	
	/**
	 * Method that will set AverageCiga
	 * @param amountData = number of cigs in each period day
	 */
	private void setAverageCigaDay(String[] amountData, int item){
		// av is the mean over all days in the data; avS is the mean over days with at least one
		// cigarette. Both stay "0" for null or empty data.
		String av = "0";
		String avS = "0";
		
		// s sums every day, d counts non-zero days, and ds sums only those non-zero days.
		int s = 0;
		int d = 0;
		int ds = 0;
				
		if(amountData!=null){
			
			int currCiga = 0;
			int len = amountData.length;
			
			for(int i = 0; i<len; i++){
				
				// An unparsable entry counts as a zero day. It still counts in len, which lowers
				// av, but it does not count in d.
				try{ currCiga = Integer.parseInt(amountData[i]);
				}catch (NumberFormatException e){ currCiga = 0;}
				
				s += currCiga;
				
				if(currCiga > 0){
					d++;
					ds += currCiga;
				}
			}
			
			// Example: data {"3","0","x","5"} gives s=8 and len=4, so av is 2. It also gives d=2
			// and ds=8, so avS is 4. avS is shown in the "Without" view and av in the "With" view.
			if(len>0) av = getLimitFormat(((float)s)/len, 2, 1);
			if(d>0) avS = getLimitFormat(((float)ds)/d, 2, 1);
		}		
		((TextView) findViewById(R.id.txtStatAverageCigaWithoutVal)).setText(avS);
		((TextView) findViewById(R.id.txtStatAverageCigaWithVal)).setText(av);
	}
	
// ===========================================================
// Methods Related to Task executing
// ===========================================================
	/**
	 * Method that will insert start statistics data to View
	 */
	private void setStatData(String[] info) {
		// info comes from InfolineTask. Indexes 0-8 are the period statistics; 9/10, 11/12 and 13
		// are the three task rows, where null means the row is left as it is.
		if(info!=null){
			((TextView) findViewById(R.id.txtStatCigaCountVal)).setText(info[0]);
			
			String mg = getResources().getString(R.string.value_mg);
			((TextView) findViewById(R.id.txtStatNicotineVal)).setText(info[1]);
			((TextView) findViewById(R.id.txtStatNicotineVal_dop)).setText(mg);
			
			((TextView) findViewById(R.id.txtStatTarVal)).setText(info[2]);		
			((TextView) findViewById(R.id.txtStatTarVal_dop)).setText(mg);

			((TextView) findViewById(R.id.txtStatMoneyVal_dop)).setText(info[4]);
			((TextView) findViewById(R.id.txtStatMoneyVal)).setText(info[3]);

			((TextView) findViewById(R.id.txtStatTimeVal)).setText(info[5]);

			((TextView) findViewById(R.id.txtStatMarkCountVal)).setText(info[6]);

			((TextView) findViewById(R.id.txtStatMeanTimeVal)).setText(info[7]);
			// Saved so that the help dialog for the mean time can put this value into its text.
			// onSaveInstanceState also keeps it across recreation.
			cigaTimeCount = info[8];
			
			// The task rows are only made visible here. Each pair is shown only when both of its
			// values were produced.
			if(info[9] != null && info[10] != null){
				findViewById(R.id.layStatTask1a).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.txtStatTask1aVal)).setText(info[9]);
				
				findViewById(R.id.layStatTask1b).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.txtStatTask1bVal)).setText(info[10]);
			}
			
			if(info[11] != null && info[12] != null){
				findViewById(R.id.layStatTask2a).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.txtStatTask2aVal)).setText(info[11]);
				
				findViewById(R.id.layStatTask2b).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.txtStatTask2bVal)).setText(info[12]);
			}
			
			if(info[13] != null){
				findViewById(R.id.layStatTask3).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.txtStatTask3Val)).setText(info[13]);
			}
		}	
	}
	
	/**
	 * Method that will insert data into UI for No Smoke Max Time
	 */
	private void setStatNoSmokeMaxData(int info){		
		// The seconds value is passed through formatedTimeLong twice, the same way InfolineTask
		// formats its task times.
		String noSmokeTime = formatedTimeLong(formatedTimeLong(info));
		((TextView) findViewById(R.id.txtStatMaxNoSmokeTimeVal)).setText(noSmokeTime);
	}
	
	/**
	 * Method that will insert unperiod statistics into View
	 */	
	private void setStatUData(String[] info) {
		if(info!=null){
			((TextView) findViewById(R.id.txtStatSmokeIntervalVal)).setText(info[0]);
			cigaAV = info[0];		// Save AV value for infoLine example
			
			((TextView) findViewById(R.id.txtStatLastSmokeTimeVal)).setText(info[1]);
			
			((TextView) findViewById(R.id.txtStatNoSmokeCountVal)).setText(info[2]);

			((TextView) findViewById(R.id.txtStatStartStatisticsVal)).setText(info[3]);
		}
	}

// ===========================================================
// Override Methods
// ===========================================================
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the date-range request is handled. Any other request code is ignored.
		switch(requestCode){
		
		case DATEPERIOD_DIALOG:
	    	if(resultCode == RESULT_OK){
	    		periodStart = data.getStringArrayExtra("start_date");
	    		periodEnd = data.getStringArrayExtra("end_date");
	    		
	    		// The three parts are joined into the dash-separated form that getDiffDate and
	    		// getDateInFormat take.
	    		String start = periodStart[0] + "-" + periodStart[1] + "-" + periodStart[2];
	    		String end = periodEnd[0] + "-" + periodEnd[1] + "-" + periodEnd[2];
	    		
	    		String format = getResources().getString(R.string.dateFormat);
	    		
	    		// A negative difference means the chosen end lies before the chosen start.
	    		long diff = getDiffDate(start, end);
	    		
	    		if(diff<0){		// If end date is before start date, we need to change them 
	    			// The extras are read again in reverse order, so the fields and both strings
	    			// end up in chronological order before display and loading.
	    			periodStart = data.getStringArrayExtra("end_date");
		    		periodEnd = data.getStringArrayExtra("start_date");
		    		
		    		start = periodStart[0] + "-" + periodStart[1] + "-" + periodStart[2];
		    		end = periodEnd[0] + "-" + periodEnd[1] + "-" + periodEnd[2];
	    		}
	    		
	    		String viewStart = getDateInFormat(start, format);
	    		String viewEnd = getDateInFormat(end, format);
	    		
	    		btnPeriod.setText(viewStart + " - " + viewEnd);
	    		// The custom-range index is passed directly. The date button is visible only while
	    		// that spinner entry is selected.
	    		getStat(periodList.length-1, start, end);
	    	}
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_analytics);
		
		// The labels must be loaded before the adapter is built and before any index is compared
		// with periodList.length.
		periodList = getAnalyticsPeriodLabels();
		
		/** Button for choosing a custom time period */		
		btnPeriod = (TextView) findViewById(R.id.btnPeriod);
		
		// After recreation, the custom range and the mean-time value come back from the bundle.
		// The task results themselves are loaded again.
		if(savedInstanceState != null){
			periodStart = savedInstanceState.getStringArray("start_date");
			periodEnd = savedInstanceState.getStringArray("end_date");
			cigaTimeCount = savedInstanceState.getString("cigaTimeCount");
		}
		
		/** Set custom ListItem for chose period*/		
		CustomPeriodAdapter adapter = new CustomPeriodAdapter(this, periodList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner period = (Spinner) findViewById(R.id.spnPeriod);
		period.setAdapter(adapter);
		
		/** setSelection in spinner if OK */
		int item = getAnalyticsPeriodItem();
		// The stored index is applied only when it is inside the label list, so a stale or
		// negative value leaves the default selection.
		if(item>=0 && item<periodList.length) period.setSelection(item);
		
		// A Spinner reports its initial selection to this listener once it is laid out, so this
		// callback also makes the first load of statistics.
		period.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// For the custom range the date button is shown, and missing dates default to a
				// range ending today.
				if(position==periodList.length-1){
					btnPeriod.setVisibility(TextView.VISIBLE);
					// 518400 seconds is 6 × 86400, so the default start is six days before the
					// default end, which is today.
					if(periodStart==null) periodStart = getAgoDate(518400L);		// 6 DAYS
					if(periodEnd==null) periodEnd = getAgoDate(0L);				// TODAY
					
					String start = periodStart[0] + "-" + periodStart[1] + "-" + periodStart[2];
	    			String end = periodEnd[0] + "-" + periodEnd[1] + "-" + periodEnd[2];
	    			
	    			String format = getResources().getString(R.string.dateFormat);
	    			
	    			String viewStart = getDateInFormat(start, format);
    	    		String viewEnd = getDateInFormat(end, format);
    	    		
    	    		btnPeriod.setText(viewStart + " - " + viewEnd);
    	    		   	    		
    	    		getStat(position, start, end);					
				}else{
					btnPeriod.setVisibility(TextView.GONE);
					getStat(position, null, null);
				}
				// The chosen position is stored so that the next onCreate can restore it through
				// getAnalyticsPeriodItem.
				setAnalyticsPeriodItem(position);
				
				/** Send Google Analytics Event */
				sendGAEvent(GA_SCREEN_LABEL, "Show Analytics Period", "Change Period", Integer.toString(position), 1L);
			}
			@Override public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		/** Start DateActivity */
		btnPeriod.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The current dates, or null before a custom range has been set, are passed so
				// DateActivity can start from them. The result comes back through onActivityResult
				// under DATEPERIOD_DIALOG.
				Intent dateIntent = new Intent(AnalyticsActivity.this, DateActivity.class);
				dateIntent.putExtra("start_date", periodStart);
				dateIntent.putExtra("end_date", periodEnd);
				startActivityForResult(dateIntent, DATEPERIOD_DIALOG);
			}
		});

		((Button) findViewById(R.id.btnAnalyticsQuit)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { finish(); }
		});
		
		/** Help dialog onClickListener for images */
		final View.OnClickListener oclBtn = new View.OnClickListener() {
			public void onClick(View v) {
				// Each help icon is mapped to its dialog id by view id. A view id not listed here
				// does nothing.
				int id = v.getId();
				
				if(id == R.id.imgStatCigaCount) showDialog(INFOLINE_HELP_DIALOG1);
				else if (id == R.id.imgStatAverageCigaWithout) showDialog(INFOLINE_HELP_DIALOG2);
				else if (id == R.id.imgStatAverageCigaWith) showDialog(INFOLINE_HELP_DIALOG3);	
				else if (id == R.id.imgStatMoney) showDialog(INFOLINE_HELP_DIALOG4);
				else if (id == R.id.imgStatTime) showDialog(INFOLINE_HELP_DIALOG5);
				else if (id == R.id.imgStatNicotine) showDialog(INFOLINE_HELP_DIALOG6);
				else if (id == R.id.imgStatTar) showDialog(INFOLINE_HELP_DIALOG7);
				else if (id == R.id.imgStatMarkCount) showDialog(INFOLINE_HELP_DIALOG8);
				else if (id == R.id.imgStatMeanTime) { removeDialog(INFOLINE_HELP_DIALOG9); showDialog(INFOLINE_HELP_DIALOG9); }
				else if (id == R.id.imgStatSmokeInterval) { removeDialog(INFOLINE_HELP_DIALOG10); showDialog(INFOLINE_HELP_DIALOG10); }
				else if (id == R.id.imgStatLastSmokeTime) showDialog(INFOLINE_HELP_DIALOG11);
				else if (id == R.id.imgStatMaxNoSmokeTime) showDialog(INFOLINE_HELP_DIALOG12);
				else if (id == R.id.imgStatNoSmokeCount) showDialog(INFOLINE_HELP_DIALOG13);
				else if (id == R.id.imgStatStartStatistics) showDialog(INFOLINE_HELP_DIALOG14);
				
				else if (id == R.id.imgStatTask1a) showDialog(INFOLINE_HELP_DIALOG_T1A);
				else if (id == R.id.imgStatTask1b) showDialog(INFOLINE_HELP_DIALOG_T1B);
				
				else if (id == R.id.imgStatTask2a) showDialog(INFOLINE_HELP_DIALOG_T2A);
				else if (id == R.id.imgStatTask2b) showDialog(INFOLINE_HELP_DIALOG_T2B);
				
				else if(id == R.id.imgStatTask3) showDialog(INFOLINE_HELP_DIALOG_T3);
			}
		};
		
		// A single listener instance serves all nineteen help icons, and it tells them apart by
		// view id.
		findViewById(R.id.imgStatCigaCount).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatAverageCigaWithout).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatAverageCigaWith).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatMoney).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatTime).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatNicotine).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatTar).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatMarkCount).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatMeanTime).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatSmokeInterval).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatLastSmokeTime).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatMaxNoSmokeTime).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatNoSmokeCount).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatStartStatistics).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatTask1a).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatTask1b).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatTask2a).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatTask2b).setOnClickListener(oclBtn);
		findViewById(R.id.imgStatTask3).setOnClickListener(oclBtn);
		
		/** Google Analytics */
		BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
	}
	
	/** Created Dialog */
	@SuppressWarnings("deprecation")
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
		// The dialog is built once for each id and then reused by showDialog, except where
		// removeDialog is called first.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View title = getLayoutInflater().inflate(R.layout.dialog_help_header, null);
		
		View dial = getLayoutInflater().inflate(R.layout.dialog_content, null);
		TextView txt = (TextView)dial.findViewById(R.id.textView1);
				
		// Each id selects its help string, and the same layout and title are used for all of them.
		if(id == INFOLINE_HELP_DIALOG1 ) txt.setText(R.string.helperDialog_infoline1);
		else if(id == INFOLINE_HELP_DIALOG2 ) txt.setText(R.string.helperDialog_infoline2);
		else if(id == INFOLINE_HELP_DIALOG3 ) txt.setText(R.string.helperDialog_infoline3);
		else if(id == INFOLINE_HELP_DIALOG4 ) txt.setText(R.string.helperDialog_infoline4);
		else if(id == INFOLINE_HELP_DIALOG5 ) txt.setText(R.string.helperDialog_infoline5);
		else if(id == INFOLINE_HELP_DIALOG6 ) txt.setText(R.string.helperDialog_infoline6);
		else if(id == INFOLINE_HELP_DIALOG7 ) txt.setText(R.string.helperDialog_infoline7);
		else if(id == INFOLINE_HELP_DIALOG8 ) txt.setText(R.string.helperDialog_infoline8);
		else if(id == INFOLINE_HELP_DIALOG9 ){
			// Deprecated showDialog caches each dialog by id; the mean-time and interval dialogs
			// are removed before each showing, so their texts follow the values of that moment.
			txt.setText(cigaTimeCount.equals("0") ? 
					getResources().getString(R.string.helperDialog_infoline9a) :
					String.format(getResources().getString(R.string.helperDialog_infoline9), cigaTimeCount));
		}
		else if(id == INFOLINE_HELP_DIALOG10){
			// setStatUData stores "?" in cigaAV when no interval value exists, and this picks the
			// alternative text for that case.
			if(cigaAV.equals("?")) txt.setText(R.string.helperDialog_infoline10a);
			else txt.setText(R.string.helperDialog_infoline10);
		}
		else if(id == INFOLINE_HELP_DIALOG11 ) txt.setText(R.string.helperDialog_infoline11);
		else if(id == INFOLINE_HELP_DIALOG12 ) txt.setText(R.string.helperDialog_infoline12);
		else if(id == INFOLINE_HELP_DIALOG13 ) txt.setText(R.string.helperDialog_infoline13);
		else if(id == INFOLINE_HELP_DIALOG14 ) txt.setText(R.string.helperDialog_infoline14);
		
		else if(id == INFOLINE_HELP_DIALOG_T1A ) txt.setText(R.string.helperDialog_infoline_task1a);
		else if(id == INFOLINE_HELP_DIALOG_T1B ) txt.setText(R.string.helperDialog_infoline_task1b);
		else if(id == INFOLINE_HELP_DIALOG_T2A ) txt.setText(R.string.helperDialog_infoline_task2a);
		else if(id == INFOLINE_HELP_DIALOG_T2B ) txt.setText(R.string.helperDialog_infoline_task2b);
		else if(id == INFOLINE_HELP_DIALOG_T3 ) txt.setText(R.string.helperDialog_infoline_task3);
		
		builder.setView(dial);
		builder.setCustomTitle(title);
		
		// A null listener means the OK button only dismisses the dialog.
		builder.setPositiveButton(android.R.string.ok, null);
		
		/** Send GA Event */
		sendGAEvent(GA_SCREEN_LABEL, "Open Help", "Open Infoline Info", Integer.toString(id), 1L);
		
		// The event above is sent only when a dialog is created, not each time a cached dialog is
		// shown again.
		return builder.create();
	}
	
	@Override
	public void onDestroy(){
		// cancel(true) asks a running task to stop and stops onPostExecute from running, so no
		// view is updated after destruction.
		if(infolineTask!=null) infolineTask.cancel(true);
		if(chartTask!=null) chartTask.cancel(true);
		if(roundChartTask!=null) roundChartTask.cancel(true);
		if(noSmokeMaxTimeTask!=null) noSmokeMaxTimeTask.cancel(true);		
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
		
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// cigaAV is not written here. It is filled again when the round-chart task loads the
		// unperiod data.
		super.onSaveInstanceState(outState);
		outState.putStringArray("start_date", periodStart);
		outState.putStringArray("end_date", periodEnd);
		outState.putString("cigaTimeCount", cigaTimeCount);
	}
	
	@Override
	public void onStart(){
		super.onStart();
		
		/** Google Analytics */
		BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		// The spinner keeps its position, so the same period is loaded again after the tasks were
		// cancelled in onStop.
		int item = ((Spinner) findViewById(R.id.spnPeriod)).getSelectedItemPosition();
		// For the custom entry, periodStart and periodEnd are not null here, because
		// onItemSelected fills them before this entry can be shown.
		if(item==periodList.length-1) getStat(item, periodStart[0] + "-" + periodStart[1] + "-" + periodStart[2], periodEnd[0] + "-" + periodEnd[1] + "-" + periodEnd[2]);
		else getStat(item, null, null);
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Tasks are also cancelled when the screen is hidden. On return, onRestart starts them
		// again for the period shown.
		if(infolineTask!=null) infolineTask.cancel(true);
		if(chartTask!=null) chartTask.cancel(true);
		if(roundChartTask!=null) roundChartTask.cancel(true);
		if(noSmokeMaxTimeTask!=null) noSmokeMaxTimeTask.cancel(true);
	}	
	
// ===========================================================
// Inner and Anonymous Classes
// ===========================================================
	private class InitRChartTask extends AsyncTask<String, Void, String[][]>
	{
		/**
		 * Opens the DB and cancels the task if there is no connection
		 */
		@Override protected void onPreExecute() {
			try{
				// onPreExecute runs on the UI thread inside execute(). This task is started after
				// the other two period tasks, so their connection checks have already run.
				openDB();
				if(!isConnectOpened()){
					// roundChartTask already holds this instance, because getStat assigns the
					// field before calling execute(). Cancelling here means doInBackground still
					// runs, but onPostExecute is not called.
					roundChartTask.cancel(true);
				}else{
					super.onPreExecute();
				}
			}catch(Exception e){
				sendGASimpleExeption("AnalyticsActivity. InitRChartTask. onPreExecute Exception. " + e, true);
			}
		}
		
		/**
		 * Do SQL operations in the background thread.
		 * 
		 * @param params - parameters of the task
		 * @return brand chart data and unperiod statistics, or null on error.
		 */
		@Override
		protected String[][] doInBackground(String... params){
			try{
				// params[0] is the spinner index. getAnalyticsPeriodId turns it into the period id
				// used by the queries.
				int item = Integer.parseInt(params[0]);
				int period = getAnalyticsPeriodId(item);
				
				/** Load data from DB */
				String[][] result = new String[3][];
				
				// The first two rows of the brand result become the two inputs of the round chart.
				String[][] stat = getBrandForChart(period, params[1], params[2]);
				result[0] = stat[0];
				result[1] = stat[1];
				
				// The unperiod figures are loaded only until a first result has reached the view.
				// Until then, result[2] stays null.
				if(!unperiodDataLoaded){
					result[2] = getUnperiodStatistics();
				}

				return result;
			}catch(Exception e){
				sendGASimpleExeption("AnalyticsActivity. InitRChartTask. Exception. " + e, true);
			}
			return null;
		}
		
		/**
		 * Updates the RoundChart.
		 */
		@Override
		protected void onPostExecute(String [][] result) {
			super.onPostExecute(result);
			
			if(result!=null){
				
				// The round chart is updated on every successful load. The unperiod figures are
				// applied once, and then the flag is set.
				VelvotixRoundChart velvotixChart = (VelvotixRoundChart) AnalyticsActivity.this.findViewById(R.id.cigaRoundChart);
				velvotixChart.initChart(result[0], result[1]);
				
				/** Set some unperiod statistics to View */
				if(!unperiodDataLoaded){
					setStatUData(result[2]);
					unperiodDataLoaded = true;
				}

			}
		}
	}
	
	private class InitChartTask extends AsyncTask<String, Void, String[][]>
	{
		/**
		 * Cancels the task if there is no DB connection
		 */
		@Override protected void onPreExecute() {
			try{
				// Unlike the round-chart and no-smoke tasks, this one does not open the database
				// before its check. It relies on a connection already being open when execute() is
				// called.
				if(!isConnectOpened()){
					chartTask.cancel(true);
				}else{
					super.onPreExecute();
				}
			}catch(Exception e){
				sendGASimpleExeption("AnalyticsActivity. InitChartTask. onPreExecute Exception. " + e, true);
			}
		}
		
		/**
		 * Do SQL operations in the background thread.
		 * 
		 * @param params - parameters of the task
		 * @return chart data and period id, or null on error.
		 */
		@Override
		protected String[][] doInBackground(String... params){
			try{
				int item = Integer.parseInt(params[0]);
				int period = getAnalyticsPeriodId(item);
				
				// The connection is opened and checked again on the background thread before
				// querying.
				openDB();
				
				if(isConnectOpened()) {
					String[][] stat = getStatisticsForChart(period, params[1], params[2]);
					// The period id is packed as a third row so onPostExecute can read it without
					// the original parameters.
					return new String[][] {stat[0], stat[1], new String[]{Integer.toString(period)}};
				}else{
					return null;
				}

			}catch(Exception e){
				sendGASimpleExeption("AnalyticsActivity. InitChartTask. Exception. " + e, true);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String [][] result) {
			super.onPostExecute(result);
			if(result!=null){
				try {
					// The period id is parsed back from the third row and passed to both the chart
					// and the averages, so they use the same period.
					int period = Integer.parseInt(result[2][0]);
					
					VelvotixChart chart = (VelvotixChart) AnalyticsActivity.this.findViewById(R.id.cigaChart);
					/** Set chart scale days */
					chart.initChart(result[0], result[1], 3, period, true);
					
					/** Insert Average Cigas just after change chart value */
					AnalyticsActivity.this.setAverageCigaDay(result[0], period);
					
				} catch (NumberFormatException e) {
					sendGASimpleExeption("AnalyticsActivity. InitChartTask. NumberFormatException" + e, true);
				}
			}
		}
	}
	
	private class InfolineTask extends AsyncTask<String, Void, String[]>
	{
		/**
		 * Cancels the task if there is no DB connection
		 */
		@Override protected void onPreExecute() {
			try{
				if(!isConnectOpened()){
					infolineTask.cancel(true);
				}else{
					super.onPreExecute();
				}
			}catch(Exception e){
				sendGASimpleExeption("AnalyticsActivity. InfolineTask. onPreExecute Exception. " + e, true);
			}
		}
		
		/**
		 * Do SQL operations in the background thread.
		 * 
		 * @param params - parameters of the task
		 * @return infoline values.
		 */
		@Override
		protected String[] doInBackground(String... params){
			// The array is created before the try. A failure therefore still returns it, with the
			// slots not yet reached left null, and an unopened connection returns all fourteen as
			// null.
			String[] result = new String[14];
			try{	
				int item = Integer.parseInt(params[0]);
				int period = getAnalyticsPeriodId(item);
				
				openDB();
				
				if(isConnectOpened()) {
					
					String[] temp = getStatistics(period, params[1], params[2]);
					
					result[0] = temp[0];
					result[1] = temp[1];
					result[2] = temp[2];
					result[3] = temp[3];
					result[4] = temp[4];
					result[5] = temp[5];
					result[6] = temp[6];
					result[7] = temp[7];
					result[8] = temp[8];
					
					// TASKS
					String[] task1 = getTask1info(true, true);
					// Task 1 is shown unless it has no data or its status entry equals "fail".
					if(task1[0] != null && (task1[6]==null || !task1[6].equals("fail"))){
						result[9] = task1[1];
						result[10] = task1[4];
					}else{
						result[9] = null;
						result[10] = null;
					}
					
					String[] task2 = getTask2info(true);
					if(task2[0] != null){
						try{
							// task2[1] is multiplied by 60 and rounded. For example, "1.5" becomes
							// 90 before formatting.
							int time = Math.round(Float.parseFloat(task2[1])*60);
							int maxtime = Math.round(Float.parseFloat(task2[4]));
							result[11] = formatedTimeLong(formatedTimeLong(time));
							// A negative maximum is shown as the infinity sign, not as a formatted
							// time.
							if(maxtime >= 0){
								result[12] = formatedTimeLong(formatedTimeLong(maxtime));
							}else{
								result[12] = "\u221E";
							}

						}catch(NumberFormatException | NullPointerException e){
							// A missing or unparsable task 2 value clears both slots, so the task
							// 2 rows are not shown.
							result[11] = null;
							result[12] = null;
							Log.d("CIGA TEST", "AnalyticsActivity. InfolineTask. Exception. " + e);
						}
					}else{
						result[11] = null;
						result[12] = null;
					}
					
					int[] task3info = getTask3info();
					// Task 3 is hidden when its first entry is 0 or its third entry is 1.
					// Otherwise its second entry is formatted like the other times.
					if(task3info[0] == 0 || task3info[2] == 1){
						result[13] = null;
					}else{
						result[13] = formatedTimeLong(formatedTimeLong(task3info[1]));
					}
					
				}
			}catch(Exception e){
				sendGASimpleExeption("AnalyticsActivity. InfolineTask. Exception. " + e, true);
			}
			// The returned array is never null. onPostExecute calls setStatData unless the task
			// was cancelled.
			return result;
		}
		
		@Override
		protected void onPostExecute(String [] result) {
			super.onPostExecute(result);
			if(result!=null){
				AnalyticsActivity.this.setStatData(result);
			}
		}
	}
		
	private class noSmokeMaxTask extends AsyncTask<Void, Void, Integer>
	{
		/**
		 * Opens the DB and cancels the task if there is no connection
		 */
		@Override protected void onPreExecute() {
			try{
				openDB();
				if(!isConnectOpened()){
					noSmokeMaxTimeTask.cancel(true);
				}else{
					super.onPreExecute();
				}
			}catch(Exception e){
				sendGASimpleExeption("AnalyticsActivity. noSmokeMaxTask. onPreExecute Exception. " + e, true);
			}
		}
		
		/**
		 * Do SQL operations in the background thread.
		 * 
		 * @param params - parameters of the task
		 * @return max no smoke time, or null on error.
		 */
		@Override
		protected Integer doInBackground(Void... params){			
			try{
				// The value is cast to int before boxing, so onPostExecute receives either an
				// Integer or null after an error.
				return (int)getNoSmokeMaxTime();
			}catch(Exception e){
				sendGASimpleExeption("AnalyticsActivity. noSmokeMaxTask. Exception. " + e, true);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// The flag is set only after a value reaches the view. A failed load leaves it false,
			// so the next getStat tries again.
			if(result!=null){
				setStatNoSmokeMaxData(result);
				noSmokeMaxDataLoaded = true;	// This data loaded and there is no need to load this data again
			}
		}		
	}
	
	public class CustomPeriodAdapter extends ArrayAdapter<String> {
		
		public CustomPeriodAdapter(Context context, String[] objects) {
			// The closed spinner uses the platform's simple item layout. Only the drop-down rows
			// get the colored backgrounds from applyColor.
			super(context, android.R.layout.simple_spinner_item, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// The super call inflates or reuses the row, and the background is set again each time
			// because reused rows can come from any position.
			View v = super.getDropDownView(position, convertView, parent);
			applyColor(v, position);
			return v;
		}
		
		@SuppressLint("NewApi")
		private void applyColor(View view, int position){
			Drawable drawable;
			// Positions 1-3, 4-6 and 7-9 share a selector, 0 and 10 have their own, and every
			// position from 11 up falls to the default.
			switch (position) {
			case 0:
				drawable = getResources().getDrawable(R.drawable.spinneritem_important_selector);
				break;
			case 1:
			case 2:
			case 3:
				drawable = getResources().getDrawable(R.drawable.spinneritem_dynamic_selector);
				break;
			case 4:
			case 5:
			case 6:
				drawable = getResources().getDrawable(R.drawable.spinneritem_static_selector);
				break;
			case 7:
			case 8:
			case 9:
				drawable = getResources().getDrawable(R.drawable.spinneritem_cyan_selector);
				break;
			case 10:
				drawable = getResources().getDrawable(R.drawable.spinneritem_new_selector);
				break;

			default:
				drawable = getResources().getDrawable(R.drawable.spinneritem_period_uneven_selector);
				break;
			}
			
			/** Lower than API 16 */
		    if(BaseApp.API_LEVEL < 16){				
				// setBackground exists only from API 16, so older devices use the deprecated
				// setBackgroundDrawable.
				view.setBackgroundDrawable(drawable);
			}else{
				view.setBackground(drawable);
			}
		}
	}
	
}
