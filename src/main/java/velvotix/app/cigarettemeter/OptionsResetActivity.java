/*
 * Lets the user pick one of three resets (time, statistics over a period, or total) on a group
 * page, then confirm it on a shared details page. The four toPage methods swap which layout is
 * visible and record the choice in currPage. The confirm button reads currPage to choose the reset
 * to run, and onSaveInstanceState keeps it across recreation. For statistics, the spinner picks a
 * preset period or, at its last position, a custom range held in periodStart and periodEnd. Those
 * arrays get defaults from the spinner listener, are replaced by DateActivity results and are
 * saved with the instance state.
 */
package velvotix.app.cigarettemeter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class OptionsResetActivity extends BaseActivity {
	
	/**
	 * Screen name set on the tracker in onCreate and passed as the first argument of every
	 * sendGAEvent call on this screen.
	 */
	private static final String GA_SCREEN_LABEL = "RESET SETTINGS TAB";
	
	/**
	 * Page ids stored in currPage and saved under curr_page; onCreate maps a restored value back
	 * to its page and reports any other value as an exception.
	 */
	private static final int RESETGROUP_PAGE = 0;
	private static final int RESETTIME_PAGE = 2;
	private static final int RESETSTAT_PAGE = 3;
	private static final int RESETTOTAL_PAGE = 4;
	
	/**
	 * Spinner position selected on creation; the listener treats position 0 (whole time) and the
	 * last position (custom range) specially, and every other position as a plain preset.
	 */
	private static final int RESET_DEFAULT_SPINNER_ITEM = 1;
	
	/**
	 * Id of the only dialog onCreateDialog fills with content, shown from the EI statistics
	 * button.
	 */
	private static final int NEEDDPRO_DIALOG = 1;
	/**
	 * Request code passed to startActivityForResult for DateActivity and matched in
	 * onActivityResult.
	 */
	private static final int DATEPERIOD_DIALOG = 13;
	
	
	private RelativeLayout layResetGroup;
	private RelativeLayout layDetailsGroup;
	private RelativeLayout layPeriod;
	
	private TextView txtDetails;
	private TextView txtDetailsNote;
	private Button btnPeriod;
	private Spinner spnPeriod;
	
	/**
	 * Page being shown; the back press, the confirm button and the end of onCreate all branch on
	 * it.
	 */
	private int currPage = RESETGROUP_PAGE;
	
	private String[] periodList;
	/**
	 * Custom range bounds as string arrays whose elements 0, 1 and 2 are joined with hyphens
	 * before formatting or resetting; null until the spinner's last position is chosen or saved
	 * state or DateActivity supplies them.
	 */
	private String[] periodStart = null;
	private String[] periodEnd = null;


	
	
    /* *****************************************************************************
     * ***    переключение между страницами     ***
     * *******************************************************************************/
	private void toPageResetGroup() {
		// Only the two layouts are swapped; the details texts and period row keep their last
		// values until the next toPage call overwrites them.
		currPage = RESETGROUP_PAGE;
		layResetGroup.setVisibility(View.VISIBLE);
		layDetailsGroup.setVisibility(View.GONE);
	}
	
	private void toPageTimeReset() {
		currPage = RESETTIME_PAGE;
		txtDetails.setText(getResources().getString(R.string.optResetTimeDescript));
		txtDetails.setTextColor(getResources().getColor(R.color.descript_color));
		txtDetailsNote.setVisibility(View.INVISIBLE);
		layResetGroup.setVisibility(View.GONE);
		layDetailsGroup.setVisibility(View.VISIBLE);
		layPeriod.setVisibility(View.GONE);
	}

	/**
	 * The note shows while the spinner is on the whole time, as the spinner listener sets it.
	 */
	private void toPageStatReset() {
		currPage = RESETSTAT_PAGE;
		txtDetails.setText(getResources().getString(R.string.optResetStatDescript));
		txtDetails.setTextColor(getResources().getColor(R.color.descript_color));
		txtDetailsNote.setVisibility(spnPeriod.getSelectedItemPosition() == 0 ? View.VISIBLE : View.INVISIBLE);
		layResetGroup.setVisibility(View.GONE);
		layDetailsGroup.setVisibility(View.VISIBLE);
		layPeriod.setVisibility(View.VISIBLE);
	}

	private void toPageTotalReset() {
		currPage = RESETTOTAL_PAGE;
		txtDetails.setText(getResources().getString(R.string.optResetTotalDescript));
		// Total reset uses the notes colour rather than the descript colour of the other two
		// details pages, and hides both the note and the period row.
		txtDetails.setTextColor(getResources().getColor(R.color.notes_color));
		txtDetailsNote.setVisibility(View.INVISIBLE);
		layResetGroup.setVisibility(View.GONE);
		layDetailsGroup.setVisibility(View.VISIBLE);
		layPeriod.setVisibility(View.GONE);
	}
    
    
    /* *****************************************************************************
     * ***    диалоги     ***
     * *******************************************************************************/
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog dialog;
		
		// Only NEEDDPRO_DIALOG gets a custom title, body text and OK button; any other id returns
		// an empty dialog from the same builder.
		if(id == NEEDDPRO_DIALOG) {
			LayoutInflater inflater = getLayoutInflater();
			View dialogHead = inflater.inflate(R.layout.dialog_needpro_header, null);
			builder.setCustomTitle(dialogHead);
			
			View dialogContent = inflater.inflate(R.layout.dialog_content, null);
			TextView textContent = (TextView) dialogContent.findViewById(R.id.textView1);
			textContent.setText(R.string.ei_needPro_dialog_txt);
			builder.setView(dialogContent);
		
			// A null listener makes OK just dismiss the dialog.
			builder.setPositiveButton(android.R.string.ok, null);
			dialog = builder.create();
		}
		else {
			dialog = builder.create();
		}
		
		return dialog;
	}
	
	
	/* *****************************************************************************
	 * ***   ... (переопределения методов активити) ***
	 * *******************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			// если активити выбора даты завершило работу
			case DATEPERIOD_DIALOG:
				// On any other result the previous range and button text stay as they were.
				if (resultCode == RESULT_OK) {
					periodStart = data.getStringArrayExtra("start_date");
					periodEnd = data.getStringArrayExtra("end_date");
					
					String startDate = periodStart[0] + "-" + periodStart[1] + "-" + periodStart[2];
					String endDate = periodEnd[0] + "-" + periodEnd[1] + "-" + periodEnd[2];
					
					// A negative result from getDiffDate makes the code re-read the extras swapped
					// and rebuild both strings, so periodStart and periodEnd are stored, shown and
					// later sent to resetStatistics in that swapped order.
					long diff = getDiffDate(startDate, endDate);
					if(diff < 0) {
						periodStart = data.getStringArrayExtra("end_date");
						periodEnd = data.getStringArrayExtra("start_date");
						
						startDate = periodStart[0] + "-" + periodStart[1] + "-" + periodStart[2];
						endDate = periodEnd[0] + "-" + periodEnd[1] + "-" + periodEnd[2];
					}
					
					String fmt = getResources().getString(R.string.dateFormat);
					String sDate = getDateInFormat(startDate, fmt);
					String eDate = getDateInFormat(endDate, fmt);
					
					String selPeriod = sDate + " - " + eDate;
					// Same sDate - eDate format the spinner listener builds, so the label looks
					// alike whichever path set it.
					btnPeriod.setText(selPeriod);
				}
				break;
		}
	}
	
	
    @Override
    public void onBackPressed() {
    	// Back from any details page returns to the group page instead of leaving the activity.
    	if(currPage != RESETGROUP_PAGE) { toPageResetGroup(); }
    	else { super.onBackPressed(); }
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_reset);
        
        // если сохранено состояние
        if(savedInstanceState != null) {
        	// Restoring here is enough because the page is applied only at the end of onCreate,
        	// and restored range arrays stop the listener from replacing them with defaults.
        	currPage = savedInstanceState.getInt("curr_page");
        	
        	periodStart = savedInstanceState.getStringArray("start_date");
    		periodEnd = savedInstanceState.getStringArray("end_date");
        }
        
        
        // получаем массив для загрузки спинера
       periodList = getResources().getStringArray(R.array.optResetPeriodArray);
        
        // получаем элементы активити
        layResetGroup = (RelativeLayout) findViewById(R.id.layResetGroup);
        layDetailsGroup = (RelativeLayout) findViewById(R.id.layDetailsGroup);
        layPeriod = (RelativeLayout) findViewById(R.id.layPeriod);
        
        txtDetails = (TextView) findViewById(R.id.txtDetails);
        txtDetailsNote = (TextView) findViewById(R.id.txtDetailsNote);
        btnPeriod = (Button) findViewById(R.id.btnPeriod);
    	spnPeriod = (Spinner) findViewById(R.id.spnPeriod);
    	
    	// инициализируем спинер с типом периода
    	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, periodList);
    	
    	// стиль элементов выпадающего списка
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	spnPeriod.setAdapter(adapter);
    	spnPeriod.setSelection(RESET_DEFAULT_SPINNER_ITEM);
    	
    	// слушатель выбора типа промежутка спинера
    	spnPeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			// Position 0 shows the whole-time note and hides the range button; the last position
			// shows the range button and hides the note; every other position hides both.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// выбран период всё время
				if(position == 0) {
					txtDetailsNote.setVisibility(View.VISIBLE);
					btnPeriod.setVisibility(View.INVISIBLE);
				}
				// выбран свой период
				else if(position == periodList.length-1) {
					// если отсутствуют начальная и конечная даты промежутка, то пробуем установить на сутки назад
					if(periodStart == null) {
						// Defaults fill only missing bounds, so a range from DateActivity or saved
						// state survives switching the spinner away and back; 24 * 60 * 60 = 86400
						// is passed for the start and 0 for the end.
						periodStart = getAgoDate(24 * 60 * 60);
					}
					if(periodEnd == null) {
						periodEnd = getAgoDate(0);
					}
					
					// получаем дату в удобоваримом формате
					String startDate = periodStart[0] + "-" + periodStart[1] + "-" + periodStart[2];
					String endDate = periodEnd[0] + "-" + periodEnd[1] + "-" + periodEnd[2];
					String fmt = getResources().getString(R.string.dateFormat);
					String sDate = getDateInFormat(startDate, fmt);
					String eDate = getDateInFormat(endDate, fmt);
					
					String selPeriod = sDate + " - " + eDate;
					btnPeriod.setText(selPeriod);
					
					btnPeriod.setVisibility(View.VISIBLE);
					txtDetailsNote.setVisibility(View.INVISIBLE);
				}
				else {
					btnPeriod.setVisibility(View.INVISIBLE);
					txtDetailsNote.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) { }
		});
    	
    	
        // обработчик для кнопки перехода к статистике EI (только для версии без рекламы)
        Button btnEStat = (Button) findViewById(R.id.btnEIStat);
        btnEStat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// When the static advertOff flag is false, the need-pro dialog is shown instead of
            	// opening EIActivity.
            	if(!BaseActivity.advertOff) { showDialog(NEEDDPRO_DIALOG); }
            	else {
            		Intent intent = new Intent(OptionsResetActivity.this, EIActivity.class);
            		startActivity(intent);
            	}
            }
        });
    	
        
    	// обработчик для кнопки перехода на страницу сброса времени
    	Button btnResetTime = (Button) findViewById(R.id.btnResetTime);
    	btnResetTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toPageTimeReset();
			}
		});
    	
    	// обработчик для кнопки перехода на страницу сброса статистики
    	Button btnResetStat = (Button) findViewById(R.id.btnResetStat);
    	btnResetStat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toPageStatReset();
			}
		});
    	
    	// обработчик для кнопки перехода на страницу полного сброса
    	Button btnResetAll = (Button) findViewById(R.id.btnResetAll);
    	btnResetAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toPageTotalReset();
			}
		});
    	
    	// обработчик для кнопки отмены и возврата на начальную страницу
    	Button btnCancel = (Button) findViewById(R.id.btnCancel);
    	btnCancel.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
    			toPageResetGroup();
			}
		});
    	
    	
    	// обработчик для кнопки подтверждения сброса
    	Button btnComplete = (Button) findViewById(R.id.btnComplete);
        // Runs the reset chosen by currPage; a press while currPage is RESETGROUP_PAGE matches no
        // branch and ends in the exception report.
        btnComplete.setOnClickListener(new View.OnClickListener() {
        	// обработчик выполняет сброс согласно текущей странице
    		@Override
			public void onClick(View v) {
    			// если выбран сброс времени сигареты
    			if(currPage == RESETTIME_PAGE) {
    				boolean result = resetSmokeTime();
    				String msgStr = (result) ? getResources().getString(R.string.optReset_successMsg) :
						getResources().getString(R.string.optReset_failMsg);
    				
    				// информируем пользователя
    				Toast.makeText(OptionsResetActivity.this, msgStr, Toast.LENGTH_SHORT).show();
    				toPageResetGroup();
    				
    				sendGAEvent(GA_SCREEN_LABEL, "Reset Data", "Time", null, 1L);
    			}
    			// если выбран сброс статистики курения
    			else if(currPage == RESETSTAT_PAGE) {
    				boolean result;
    				
    				int periodItem = spnPeriod.getSelectedItemPosition();
    				
    				// если выбран свой период, то работаем с диапазоном дат
    				if(periodItem != periodList.length-1) {
    					result = resetStatistics(periodItem, null, null);
    				}
    				else {
    					String startDate = periodStart[0] + "-" + periodStart[1] + "-" + periodStart[2];
    					String endDate = periodEnd[0] + "-" + periodEnd[1] + "-" + periodEnd[2];
    					
    					result = resetStatistics(periodItem, startDate, endDate);
    				}
    				
    				
    				String msgStr = (result) ? getResources().getString(R.string.optReset_successMsg) :
    						getResources().getString(R.string.optReset_failMsg);
    				
    				// информируем пользователя
    				Toast.makeText(OptionsResetActivity.this, msgStr, Toast.LENGTH_SHORT).show();
    				toPageResetGroup();
    				
    				// The spinner position goes out as the event label, e.g. position 2 is sent as
    				// "2".
    				sendGAEvent(GA_SCREEN_LABEL, "Reset Data", "Statistics", Integer.toString(periodItem), 1L);
    			}
    			// если выбран полный сброс
    			else if(currPage == RESETTOTAL_PAGE) {
    				boolean result = resetTotal();
    				if(result) {
    					String msgStr = getResources().getString(R.string.optReset_successMsg);
    					
    					// информируем пользователя
    					Toast.makeText(OptionsResetActivity.this, msgStr, Toast.LENGTH_SHORT).show();
    					// Set only after a successful total reset; this screen then opens
    					// OptionsActivity and finishes instead of returning to the group page, and
    					// a failure sends no event.
    					BaseActivity.noSmokeInterfaceMustRefresh = true;
    					sendGAEvent(GA_SCREEN_LABEL, "Reset Data", "Total", null, 1L);
    					
    					Intent intent = new Intent(OptionsResetActivity.this, OptionsActivity.class);
    					startActivity(intent);
    					finish();
    				}
    				else {
    					String msgStr = getResources().getString(R.string.optReset_failMsg);
    					
    					// информируем пользователя
    					Toast.makeText(OptionsResetActivity.this, msgStr, Toast.LENGTH_SHORT).show();
    					toPageResetGroup();
    				}
    			}
    			else {
    				sendGASimpleExeption("OptionsResetActivity:btnComplete.setOnClickListener. Unknow currPage", true);
    			}
			}
		});
    	
    	
    	// переключение на страницу выбора даты
    	btnPeriod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OptionsResetActivity.this, DateActivity.class);
				// Current bounds, possibly null, go to DateActivity as extras; its result comes
				// back through onActivityResult under request code 13.
				intent.putExtra("start_date", periodStart);
    			intent.putExtra("end_date", periodEnd);
				startActivityForResult(intent, DATEPERIOD_DIALOG);
			}
		});
    	
    	
    	// переключаемся на сохраненную страницу
    	if(currPage == RESETGROUP_PAGE) { toPageResetGroup(); }
    	else if(currPage == RESETTIME_PAGE) { toPageTimeReset(); }
    	else if(currPage == RESETSTAT_PAGE) { toPageStatReset(); }
    	else if(currPage == RESETTOTAL_PAGE) { toPageTotalReset(); }
    	else { sendGASimpleExeption("OptionsResetActivity:onCreate(). Unknow currPage", true); }

		
		// Set during onCreate, before onStart sends the app view hit, so that hit carries this
		// screen's label.
		BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle out) {
    	super.onSaveInstanceState(out);
    	
    	// состояние отображаемой страницы
    	out.putInt("curr_page", currPage);
    	// Null arrays are stored as they are and read back as null in onCreate.
    	out.putStringArray("start_date", periodStart);
    	out.putStringArray("end_date", periodEnd);
    }
    
    
    @Override
    public void onStart() {
    	super.onStart();
    	
    	Tracker tracker = BaseApp.getGaTracker();
        // Sent on each onStart, not only on first creation.
        tracker.send(MapBuilder
            .createAppView()
            .build()
        );
    }
}
