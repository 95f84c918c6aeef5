/*
 * Shows the smoking diary for one day as a single-choice list and lets the user move between days
 * and add, edit or delete entries. The shown day is held in displayDate as a dash-joined
 * year-month-day string. setList reloads that day's rows into the shared data list, clears the
 * selection and refreshes the date buttons; every path that changes the day or the entries ends in
 * it. Adding and editing open AddOneSmokeActivity and picking a day opens DateActivity;
 * onActivityResult reloads the list when they return RESULT_OK. Deleting goes through a confirm
 * dialog built in onCreateDialog.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DiaryActivity extends BaseActivity {
	private static final String GA_SCREEN_LABEL = "DIARY SCREEN";
	/**
	 * Codes 1 and 3 are the request codes for the date screen and the add/edit screen. Code 2 is
	 * the request code for CustomSmokeActivity, and 4 is the dialog id passed to showDialog.
	 */
	private static final int DATEPERIOD_DIALOG = 1;
	private static final int ADDONESMOKE_DIALOG = 3;
	private static final int DELETE_SMOKEITEM_DIALOG = 4;
	private static final int REQUEST_CODE_ADDSMOKE = 2;
	
	/**
	 * Rows shown by sAdapter; the adapter holds this same list, so it is cleared and refilled in
	 * place and never replaced.
	 */
	ArrayList<Map<String, Object>> data;
	private final String ATTRIBUTE_NAME_ID ="id";
	private final String ATTRIBUTE_NAME_NUMBER ="number";
	private final String ATTRIBUTE_NAME_TIME ="time";
	private final String ATTRIBUTE_NAME_NAME ="name";
	/**
	 * Hour and minute preset when adding an entry to a day other than today.
	 */
	private static final int[] DEF_TIME = {12, 0};
	private String dateFormat;
	private Button btnPrevDate, btnNextDate, btnDiaryDate, btnItemEdit, btnItemDelete;
	private ListView diaryListView;
	/**
	 * currDate is today, set once in onCreate; displayDate is the day on screen.
	 */
	private String currDate, displayDate; 
	private SimpleAdapter sAdapter;
	private int lastCheckedItem = -1; //Последний отмеченный айтем в ListView. // для устранения сбоя с deselected в OnItemSelected.
	


	private void deleteItem(){
		try{
			// With no checked row the position is -1, so data.get throws and the catch reports it
			// without deleting. On success the day is reloaded, and numbering restarts from 1.
			if (deleteSmokeItem(data.get(diaryListView.getCheckedItemPosition()).get("id").toString())){
				Toast.makeText(this, this.getResources().getString(R.string.delOneItem_successMsg),
						Toast.LENGTH_SHORT).show();
				setList(displayDate);
				sendGAEvent(GA_SCREEN_LABEL, "Edit Smoke Item", "Delete", null, 1L);
			}else{
				Toast.makeText(this, this.getResources().getString(R.string.delOneItem_failMsg),
						Toast.LENGTH_SHORT).show();
				sendGASimpleExeption("DiaryActivity:deleteItem(). Не удалось удалить запись", false);
			}
		}catch(Exception e){
			sendGASimpleExeption("DiaryActivity:deleteItem(). Не выделено ничего, но нажали Удалить", false);
		}
	}
	
	//Управление кнопками навигации по дате. 
	private void setDateNavBtns(){
		if (displayDate.equals(appRegDate.substring(0,10))){ //Граница 1-странички дневника = дата регистрации в приложении
			btnPrevDate.setEnabled(false);
		}else{
			btnPrevDate.setEnabled(true);
		}
		
		// Both buttons are disabled only on exact string equality, so these dates must share one
		// format.
		if (displayDate.equals(currDate)){
			btnNextDate.setEnabled(false);
		}else{
			btnNextDate.setEnabled(true);
		}
		String converted = getDateInFormat(displayDate, dateFormat);
		btnDiaryDate.setText(converted);
	}
	
	//Управление кнопками редактирования одной записи. 
	private void setEditBtnsState(){
		// A checked position of -1 means nothing is selected, which hides both buttons.
		if (diaryListView.getCheckedItemPosition()>=0){
			btnItemEdit.setVisibility(View.VISIBLE);
			btnItemDelete.setVisibility(View.VISIBLE);
		}else{
			btnItemEdit.setVisibility(View.GONE);
			btnItemDelete.setVisibility(View.GONE);
		}
	}

	private void setList(String date){
		//Скрывает кнопки Edit и Delete
		diaryListView.setItemChecked(-1, true);
		// The check is cleared first so that a stale position can't point into the new rows.
		lastCheckedItem = -1;
		setEditBtnsState();
		
		//Load data for list
		String[][] listData = getDiaryData(date);
		
		//Insert
		data.clear();
		for (int i=0; i<listData.length; i++){
			Map<String, Object> m = new HashMap<String, Object>();
			m.put(ATTRIBUTE_NAME_ID, listData[i][0]);
			// The number column is the row's 1-based place within the day, not its stored id.
			m.put(ATTRIBUTE_NAME_NUMBER, i+1);
			m.put(ATTRIBUTE_NAME_TIME, listData[i][1]);
			m.put(ATTRIBUTE_NAME_NAME, listData[i][2]);
			data.add(m);
		}
		// This call is needed because data was changed in place behind the adapter.
		sAdapter.notifyDataSetChanged();
		
		//Управление надписью о том что дневник пуст
		if (listData.length == 0){
			setNoDataText(true);
		}else{
			setNoDataText(false);
		}
		
		// displayDate is set here, so after any caller it matches the rows just loaded.
		displayDate = date;
		setDateNavBtns();
	}
	
    private void setNoDataText(boolean show){
    	TextView txtNoData = (TextView) findViewById(R.id.txtDiaryNoData);
	    if (show){
	    	txtNoData.setVisibility(View.VISIBLE);
	    }else{
	    	txtNoData.setVisibility(View.GONE);
	    }
    }
	
    
	/**
	 * Yes in the delete dialog deletes whichever row is checked at that moment.
	 */
	private DialogInterface.OnClickListener dialogDeleteSmokeClickListener = new DialogInterface.OnClickListener() {
		@Override
	    public void onClick(DialogInterface dialog, int button) {
			deleteItem();
	    }
	};
    
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	      switch (requestCode) {
	      case DATEPERIOD_DIALOG:
				if (resultCode == RESULT_OK){
					// The three parts are joined with dashes into the same form as displayDate;
					// choosing the day already shown leaves the list untouched.
					String[] dateArray = data.getStringArrayExtra("start_date"); //yyyy mm dd
					String newDate = dateArray[0] + "-" + dateArray[1] + "-" + dateArray[2];
					
					if (!newDate.equals(displayDate)){
						displayDate = newDate;
						String converted = getDateInFormat(displayDate, dateFormat);
						btnDiaryDate.setText(converted);
						setList(displayDate);
					}
				}
	          break;
	      // A successful return from either add screen reloads the shown day, since its entries
	      // may have changed.
	      case REQUEST_CODE_ADDSMOKE:
	    	  if (resultCode == RESULT_OK) {
	    		  setList(displayDate);
	    	  }
	          break;
	      case ADDONESMOKE_DIALOG:
	    	  if (resultCode == RESULT_OK) {
	    		  setList(displayDate);
	    	  } 
	    	  break;
	      }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_diary);
		
		dateFormat = getResources().getString(R.string.dateFormat);
		
		//Инициализация GUI
		btnDiaryDate = (Button) findViewById(R.id.btnDiaryDate);
		btnPrevDate = (Button) findViewById(R.id.btnDiaryPrev);
		btnNextDate = (Button) findViewById(R.id.btnDiaryNext);
		btnItemEdit = (Button) findViewById(R.id.dItem_btnEdit);
		btnItemDelete = (Button) findViewById(R.id.dItem_btnDelete);
		
		//Инициализация переменных даты
		currDate = getCurrentDate();
		displayDate = currDate;
		
		
		Button btnDiaryAdd = (Button) findViewById(R.id.btnDiaryAdd);
		btnDiaryAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DiaryActivity.this, AddOneSmokeActivity.class);
				int[] in_date = null;
				int[] in_time = null;
				
				// For today both extras are null, leaving the add screen to choose its own moment;
				// for any other day it gets that day at 12:00.
				if (!displayDate.equals(currDate)){
					in_date = getDateFromStringToArrayInt(displayDate);
					in_time = DEF_TIME;
				}
				intent.putExtra("in_date", in_date); //in_date = null, if the displayed day is today
				intent.putExtra("in_time", in_time);
				
				startActivityForResult(intent, ADDONESMOKE_DIALOG);
			}
		});
		
		btnPrevDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Prev and Next step one day through getNextDate; setList then sets their enabled
				// state again.
				String prevDate = getNextDate(displayDate, false);
				setList(prevDate);
			}
		});
		
		btnNextDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String nextDate = getNextDate(displayDate, true);
				setList(nextDate);
			}
		});
		
		btnDiaryDate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DiaryActivity.this, DateActivity.class);
				// The same day is sent as both start and end, with single_date set to true.
				String[] dateFormated = getDateFromStringToArray(displayDate);
				intent.putExtra("start_date", dateFormated);
				intent.putExtra("end_date", dateFormated);
				intent.putExtra("single_date", true);
				startActivityForResult(intent, DATEPERIOD_DIALOG);
			}
		});
		
		btnItemDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DELETE_SMOKEITEM_DIALOG);
			}
		});
		
		btnItemEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int ins_id;
				String ins_time, ins_ciga;
				try{
					int pos = diaryListView.getCheckedItemPosition();
					// With no checked row pos is -1 and data.get throws, so the catch returns
					// without opening the editor; the id must parse as an int.
					ins_id = Integer.parseInt(data.get(pos).get("id").toString()); 
					ins_time = data.get(pos).get("time").toString(); 
					ins_ciga = data.get(pos).get("name").toString();
				}catch(Exception e){
					sendGASimpleExeption("DiaryActivity:btnItemEdit.click(). Не выделено ничего, но нажали Edit", false);
					return;
				}
				Intent intent = new Intent(DiaryActivity.this, AddOneSmokeActivity.class);
				
				// The editor gets the shown day, the row's time split into numbers, the row's name
				// and its id.
				int[] in_date = getDateFromStringToArrayInt(displayDate);
				int[] in_time = getTimeFromStringToArrayInt(ins_time);
				intent.putExtra("in_date", in_date); 
				intent.putExtra("in_time", in_time);
				intent.putExtra("in_ciga", ins_ciga);
				intent.putExtra("in_id", ins_id);
				
				startActivityForResult(intent, ADDONESMOKE_DIALOG);
			}
		});
		
		//Настройка навигации по дате. 
		setDateNavBtns();
		
		//Load data for list
		String[][] listData = getDiaryData(displayDate);
		
		//Attributes
		String[] from = {"id","number", "time", "name"};
		// from and to pair by index: each map key fills the view at the same position.
		int[] to = new int[] {R.id.dItem_id,R.id.dItem_number,R.id.dItem_time,R.id.dItem_name};
		// The rows are built here rather than through setList, because setList needs diaryListView
		// and sAdapter, which are only created below.
		data = new ArrayList<Map<String, Object>>(listData.length);
		for (int i=0; i<listData.length; i++){
			Map<String, Object> m = new HashMap<String, Object>();
			m.put(ATTRIBUTE_NAME_ID, listData[i][0]);
			m.put(ATTRIBUTE_NAME_NUMBER, i+1);
			m.put(ATTRIBUTE_NAME_TIME, listData[i][1]);
			m.put(ATTRIBUTE_NAME_NAME, listData[i][2]);
			data.add(m);
		}
		
		//Управление надписью о том что дневник пуст
		if (listData.length == 0){
			setNoDataText(true);
		}else{
			setNoDataText(false);
		}
		
		sAdapter = new SimpleAdapter(this, data, R.layout.diary_item, from, to);
		diaryListView = (ListView) findViewById(R.id.diaryListView);
		// Single choice lets getCheckedItemPosition drive the edit and delete buttons and
		// deleteItem.
		diaryListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		diaryListView.setAdapter(sAdapter);
		
	    
		Button btnDiaryAddMore = (Button) findViewById(R.id.btnDiaryAddMore);
		btnDiaryAddMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DiaryActivity.this, CustomSmokeActivity.class);
				startActivityForResult(intent, REQUEST_CODE_ADDSMOKE);
			}
		});
		
		diaryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		    	//устранение сбоя с deselected в OnItemSelected.
		        if (lastCheckedItem == position){
		        	// Tapping the checked row again clears the check, so each row toggles.
		        	diaryListView.setItemChecked(-1, true);
		        	lastCheckedItem = -1;
		        }else{
		        	lastCheckedItem = position;
		        }
		        
		        setEditBtnsState();
		    }

			public void onNothingSelected(AdapterView<?> parent) {
				setEditBtnsState();
			}
		});
		
		Button btnDiaryQuit = (Button) findViewById(R.id.btnDiaryQuit);
		btnDiaryQuit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	    
	    //GA
		BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
	}

	
	@SuppressLint("InflateParams") 
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		
		// Only the delete dialog has content; any other id returns an empty AlertDialog.
		switch(id) {
		case DELETE_SMOKEITEM_DIALOG:
			LayoutInflater factory = getLayoutInflater();
			// Inflated without a parent because the dialog supplies the container.
			View customTitle = factory.inflate(R.layout.dialogdiary_deleteitem_header, null);
			View dView = factory.inflate(R.layout.dialog_content, null);
			TextView txt = (TextView) dView.findViewById(R.id.textView1);
			txt.setText(R.string.delItemDialog_txt);
			adb.setView(dView);
			adb.setCustomTitle(customTitle);
			// No only closes the dialog; Yes runs deleteItem.
			adb.setNegativeButton(R.string.btn_no, null);
			adb.setPositiveButton(R.string.btn_yes, dialogDeleteSmokeClickListener);
			dialog = adb.create();
			break;
		default:
			dialog = adb.create();
			break;
	    }
	    return dialog;
	}

	@Override
	public void onStart() {
	    super.onStart();
	    // The screen name set on the tracker in onCreate labels this app view hit, since onCreate
	    // runs before onStart.
	    BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}	

	@Override
	public void onStop() {
	    super.onStop();
	}
}
