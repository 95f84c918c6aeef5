/*
 * Edits the no-smoke date and the no-smoke notification flag. The date button shows the stored
 * date in a format chosen by startWeekday. Tapping it converts that text back to SQL form and then
 * to an int array, and opens DatetimeActivity with request code 6. onActivityResult stores the
 * returned date through editNoSmokeDate and writes it back to the button. The checkbox mirrors
 * getNoSmokeNotic and saves every change, and each change of either setting sends an analytics
 * event.
 */
package velvotix.app.cigarettemeter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;

public class OptionsHealthActivity extends BaseActivity {
	
	private static final String GA_SCREEN_LABEL = "HEALTH SETTINGS TAB";
	
	private Button btnDate;
	/**
	 * Read from getStartWeekDay in onCreate. The value 0 selects the USA datetime format for both
	 * showing and parsing the date; any other value selects the default format.
	 */
	private int startWeekday = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 6, the picker started from the date button, is handled. Other codes, a
		// result other than RESULT_OK, or a missing result string leave the stored date unchanged.
		switch(requestCode) {
			case 6:
				if (resultCode == Activity.RESULT_OK) {
					String stringData = data.getStringExtra("result");
			    	if (stringData != null) {
			    		// The button text changes only after editNoSmokeDate succeeds. On failure
			    		// it keeps the previous date, and the next picker opens from that date.
			    		if (editNoSmokeDate(stringData)) {
			    			// The button text must use the same format that the click handler
			    			// parses back. That format is chosen by startWeekday, where 0 selects the
			    			// USA format.
			    			btnDate.setText(getDatetimeInFormat(stringData, (startWeekday==0 ? getResources().getString(R.string.datetimeFormatUSA) : getResources().getString(R.string.datetimeFormat))));
			    			Toast.makeText(this, getResources().getString(R.string.optHealth_msgSuccess), Toast.LENGTH_SHORT).show();
			    			sendGAEvent(GA_SCREEN_LABEL, "Change Settings", "No Smoke Date", stringData, 1L);
			    		} else {
			    			Toast.makeText(this, getResources().getString(R.string.optHealth_msgFail), Toast.LENGTH_LONG).show();
			    		}
			    	}
				}
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_health);
		startWeekday = getStartWeekDay();
		
		btnDate = (Button) findViewById(R.id.optHealthBtnDate);
		String noSmokeDate = getDatetimeInFormat(getNoSmokeDate(), (startWeekday==0 ? getResources().getString(R.string.datetimeFormatUSA) : getResources().getString(R.string.datetimeFormat)));
		// If formatting yields null, the button keeps the text it already has.
		if (noSmokeDate != null) btnDate.setText(noSmokeDate);
		btnDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(OptionsHealthActivity.this, DatetimeActivity.class);
				// The picker is seeded from the button text, not the stored value, so the text
				// must stay in the format selected by startWeekday.
				i.putExtra("in_date", getDatetimeFromStringToArrayInt(getDatetimeInSQLFormat(btnDate.getText().toString(), (startWeekday==0 ? getResources().getString(R.string.datetimeFormatUSA) : getResources().getString(R.string.datetimeFormat)))));
				// The request code must match the case handled in onActivityResult, or the picked
				// date is ignored.
				i.putExtra("limit_flag", 2);
				startActivityForResult(i, 6);
			}
		});
		
		CheckBox chkNotic = (CheckBox) findViewById(R.id.chkHealthNotic);
		// The checked state is set before the listener is attached, so restoring it neither saves
		// a value nor sends an event.
		if (getNoSmokeNotic()) {
			chkNotic.setChecked(true);
		} else {
			chkNotic.setChecked(false);
		}
		chkNotic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					setNoSmokeNotic(true);
					sendGAEvent(GA_SCREEN_LABEL, "Change Settings", "No Smoke Notic", "ON", 1L);
				} else {
					setNoSmokeNotic(false);
					sendGAEvent(GA_SCREEN_LABEL, "Change Settings", "No Smoke Notic", "OFF", 1L);
				}
			}
		});
		
		// Установка настроек для GA
		BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
	}
	
	@Override
	public void onStart() {
		super.onStart();	
		BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}
}
