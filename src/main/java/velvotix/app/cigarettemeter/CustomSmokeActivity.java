/*
 * Lets the user log several cigarettes at once for today or yesterday, spreading the chosen count
 * evenly over a time span and storing them as signed minute offsets. onCreate fills the period and
 * cigarette spinners and sets up either a text field (API below 11) or a NumberPicker for the
 * count; the Complete button calls setSmokes. setSmokes validates the count, shows dialog 11 or 12
 * through showDialog/onCreateDialog when it is out of range, and otherwise builds the offsets and
 * saves them with setSmokeRecord. After a save attempt it always sets RESULT_OK and closes the
 * activity.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class CustomSmokeActivity extends BaseActivity
{
	/**
	 * Period spinner; its items come from periodList, and setSmokes matches the selected text
	 * against the today/yesterday labels.
	 */
	private Spinner spnPeriod;
	private Spinner spnCiga;
   	private String[] periodList;
   	private ArrayList<String> cigarette;
   	private ArrayAdapter<String> cigaAdapter;
   	private TextView txtCigaNumber;
	private NumberPicker nmpCigaNumber;
   	/**
   	 * Localized period labels, loaded in onCreate before periodList is built, so that setSmokes
   	 * can compare spinner text with them.
   	 */
   	private String LBL_CUSTOMSMOKE_TODAY;
   	private String LBL_CUSTOMSMOKE_YESTERDAY;
   	
   	/**
   	 * Smallest spacing, in minutes, that keeps today's records inside the span after 8:00; below
   	 * it the whole day from 0 is used instead.
   	 */
   	private static final int CIGA_MININTERVAL_IN_MINUTES=20;
   	/**
   	 * For yesterday, counts above 29 spread over 18 hours instead of 16.
   	 */
   	private static final int DAYCIGA_STANDARTLIMIT=29;
   	/**
   	 * Upper bound for one entry; it is also the NumberPicker maximum and the value put back into
   	 * the text field after dialog 12.
   	 */
   	private static final int DAYCIGA_MAXATTIME=40;
   	private static final int DAYCIGA_MAXINTERVAL_IN_HOURS=16;
   	private static final int DAYCIGA_EXTRAINTERVAL_IN_HOURS=18;
	private static final int MORNING_IN_HOURS = 8;
	private static final int NULLNUMBER_CUSTOMSMOKE_DIALOG = 11;
	private static final int OUTOFNUMBER_CUSTOMSMOKE_DIALOG = 12;
	private static final String GA_SCREEN_LABEL = "ADD SMOKE SCREEN";
	private static final int APILEVEL_MIN_FORPICKER = 11;

	/**
	 * Closes dialog 12; on old APIs it also puts 40 into the text field and focuses it.
	 * removeDialog drops the cached dialog so onCreateDialog builds it again next time.
	 */
	DialogInterface.OnClickListener dialog12ClickListener= new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog,int which){
			if(BaseApp.API_LEVEL<APILEVEL_MIN_FORPICKER){
				txtCigaNumber.setText(Integer.toString(DAYCIGA_MAXATTIME));
				txtCigaNumber.requestFocus();
			}
			removeDialog(OUTOFNUMBER_CUSTOMSMOKE_DIALOG);
		}
	};

	private void closeThisActivity(){
		CustomSmokeActivity.this.finish();
	}
	
	/**
	 * Reads the cigarette, period and count, then turns the count into offsets in minutes. Today
	 * gives "+" offsets counted from the start of the day; yesterday gives negative offsets
	 * counted back from a base of 0. A count that fails to parse stays 0 and shows dialog 11.
	 */
	private void setSmokes(){
		String cigaListSelItemStr=null;
		String cigaPeriodSelItemStr=null;
		int cigaNumber=0;
		int minutesDimension=0;
		int minutesOfGroup=0;
		int numberOfMinutesBeforeLastSmoke=0;
		
		cigaListSelItemStr=spnCiga.getSelectedItem().toString();
		cigaPeriodSelItemStr=spnPeriod.getSelectedItem().toString();
		try{			
			if (BaseApp.API_LEVEL<APILEVEL_MIN_FORPICKER){
				String userInstr = txtCigaNumber.getText().toString();
				cigaNumber = Integer.parseInt(userInstr);
			}
			else {
				cigaNumber = nmpCigaNumber.getValue();
			}
		}
		catch(NumberFormatException e){
			sendGASimpleExeption("CustomSmokeActivity:setSmokes(). NumberFormatException:"+e,false);
		}
		// Count 0 (also after a parse failure) or negative shows dialog 11; above 40 shows dialog
		// 12; the activity stays open in both cases.
		if(cigaNumber<1) showDialog(NULLNUMBER_CUSTOMSMOKE_DIALOG);
		else{
		if(cigaNumber>DAYCIGA_MAXATTIME){
			showDialog(OUTOFNUMBER_CUSTOMSMOKE_DIALOG);
			}
		else{
			String operationSymbol="";
			int periodState=0;
			String[] smokeRecord;
			
			// An unknown period label returns without saving or closing.
			if(cigaPeriodSelItemStr.equals(LBL_CUSTOMSMOKE_TODAY)) periodState=1;
			else if(cigaPeriodSelItemStr.equals(LBL_CUSTOMSMOKE_YESTERDAY)) periodState=2;
			else{
				sendGASimpleExeption("CustomSmokeActivity:setSmokes(). Выбран период, которго нет в списке. Добавление данных будет прервано",false);
				return;
			}
			if(periodState==1){
				// minutesDimension is the gap between records and minutesOfGroup is the starting
				// offset. Example: getTodayMinutes() is 720, so 720-480=240; with 3 cigarettes
				// 240/4=60, which is at least 20, so the gap is 60 from 480 and the records are
				// +540, +600, +660. With 15 cigarettes, 240/16=15 is below 20, so the gap becomes
				// 720/16=45 from 0.
				int currentMinutes=getTodayMinutes();
				int numberOfMinutesBeforeFirstSmoke=0;
				int currentMinutesValueForEventCalculation=currentMinutes-MORNING_IN_HOURS*60;
				
				if(currentMinutesValueForEventCalculation>=1){
					if(currentMinutesValueForEventCalculation/(cigaNumber+1)>=CIGA_MININTERVAL_IN_MINUTES){
						minutesDimension=currentMinutesValueForEventCalculation/(cigaNumber+1);
						numberOfMinutesBeforeFirstSmoke=MORNING_IN_HOURS*60;
					}
					else minutesDimension=currentMinutes/(cigaNumber+1);
				}
				else{
					// When the value is 480 or less the span starts at 0; for example 20/41 gives
					// 0, which is raised to 1 so that records do not all share one time.
					minutesDimension=currentMinutes/(cigaNumber+1);
					if(minutesDimension<1) minutesDimension=1;
				}
				minutesOfGroup=numberOfMinutesBeforeFirstSmoke;
				operationSymbol="+";
			}
			else if(periodState==2){
				// Example: 10 cigarettes use 16*60=960, and 960/11=87, so the gap is -87 and the
				// records are -87, -174, and so on; 30 cigarettes use 1080/31=34.
				if(cigaNumber>DAYCIGA_STANDARTLIMIT){
					numberOfMinutesBeforeLastSmoke=DAYCIGA_EXTRAINTERVAL_IN_HOURS*60;
				}
				else numberOfMinutesBeforeLastSmoke=DAYCIGA_MAXINTERVAL_IN_HOURS*60;
				minutesDimension=numberOfMinutesBeforeLastSmoke/(cigaNumber+1);
				minutesOfGroup=0;
				minutesDimension=minutesDimension*(-1);
			}
			// Dividing by count+1 keeps the last record one gap before the end of the span. The
			// prefix is "+" for today only; yesterday's values carry their own minus sign from
			// Integer.toString.
			smokeRecord=new String[cigaNumber];
			for(int i=0;i<cigaNumber;i++){		
				int smokeTimeValue=0;
				if(operationSymbol.equals("+"))smokeTimeValue=minutesOfGroup+minutesDimension*(i+1);
				else smokeTimeValue=minutesOfGroup+minutesDimension*(i+1);
				smokeRecord[i]=operationSymbol+Integer.toString(smokeTimeValue);	
				}
			// The fifth element is read before the new records are written. setTaskStress is
			// called only for today's entries and only when that element is not null.
			String latestTaskInfo = getTask1info(true,false)[4];
			if(setSmokeRecord(cigaListSelItemStr,smokeRecord)){
				if(operationSymbol.equals("+") && latestTaskInfo != null){
					setTaskStress(1,cigaNumber,latestTaskInfo);
				}
				Toast.makeText(this,getResources().getString(R.string.addSmoke_successMsg),Toast.LENGTH_SHORT).show();
				sendGAEvent(GA_SCREEN_LABEL,"Check Smoke","Add Smoke Screen",Integer.toString(cigaNumber),1L);
				 }
			else{
				Toast.makeText(this,getResources().getString(R.string.addSmoke_failMsg),Toast.LENGTH_SHORT).show();
				sendGASimpleExeption("CustomSmokeActivity:setSmokes(). Выкуренные сигареты не удалось добавить",false);
				}
			// Runs after both success and failure, so the caller always gets RESULT_OK once a save
			// was tried.
			this.setResult(RESULT_OK);
			this.finish();
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);	
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_customsmoke);
		
		LBL_CUSTOMSMOKE_TODAY=getResources().getString(R.string.today);
		LBL_CUSTOMSMOKE_YESTERDAY=getResources().getString(R.string.yesterday);	
		
		//Массив периодов
		if(getCurrentDate().equals(appRegDate.substring(0, 10))){
			periodList=new String[]{LBL_CUSTOMSMOKE_TODAY};
		}
		else periodList=new String[]{LBL_CUSTOMSMOKE_TODAY, LBL_CUSTOMSMOKE_YESTERDAY};
		ArrayAdapter<String> adapterToday = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,periodList);
		adapterToday.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnPeriod=(Spinner)findViewById(R.id.spnPeriod);
		spnPeriod.setAdapter(adapterToday);
		// Заполнение списка сигарет
		cigarette=getUserCigaList();
		// адаптер
		cigaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,cigarette);
		cigaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCiga = (Spinner)findViewById(R.id.spnCigaList);
		spnCiga.setAdapter(cigaAdapter);
		// Selects the stored temporary cigarette by its index in the adapter's list.
		String tempCiga=getTempCiga();
		int cigaPos=cigaAdapter.getPosition(tempCiga);
		// выделяем элемент 
		spnCiga.setSelection(cigaPos);
		Button btnComplete=(Button)findViewById(R.id.btnCustomSmokeComplete);

		// Only one of txtCigaNumber or nmpCigaNumber is set, matching the API branch used in
		// setSmokes. If the view is missing, the NullPointerException is reported and the activity
		// finishes.
		try{
 			if (BaseApp.API_LEVEL<APILEVEL_MIN_FORPICKER) {
				txtCigaNumber=(TextView)findViewById(R.id.txtCigaNumber);
			}
			else {
				nmpCigaNumber=(NumberPicker)findViewById(R.id.nmpCigaNumber);
				// The picker range 1..40 matches the bounds that setSmokes checks.
				nmpCigaNumber.setMinValue(1);
				nmpCigaNumber.setMaxValue(DAYCIGA_MAXATTIME);
				nmpCigaNumber.setValue(1);
			}
		}
		catch(NullPointerException e){
			String nullPointerMessageInfo=e.getMessage();
			String messageInfo="CustomSmokeActivity. "
								+"BaseApp.API_LEVEL < 11 (Code Block). "
								+"NullPointerException:"+nullPointerMessageInfo;
			sendGASimpleExeption(messageInfo,true);
			finish();
		}
		
		
		Button btnCancel=(Button)findViewById(R.id.btnCustomSmokeCancel);
		
		btnCancel.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v){
				closeThisActivity();
			}	
		});
		
		btnComplete.setOnClickListener(new View.OnClickListener(){
			
			public void onClick(View v){
				setSmokes();
			}
		});
		
		// Sets the Analytics screen name; onStart then sends the app view under it.
		BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
	    super.onStart();
	    BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}

	@Override
	protected Dialog onCreateDialog(int id){
		Dialog dialog=null;
		AlertDialog.Builder dialogBuilder=new AlertDialog.Builder(this);
		// Заголовок, сообщение, кнопки
		if(id==NULLNUMBER_CUSTOMSMOKE_DIALOG){
			dialogBuilder.setCustomTitle(getLayoutInflater().inflate(R.layout.dialogsmoke_minnumber_header, null));
			dialogBuilder.setMessage(R.string.dialog11text);
			dialogBuilder.setPositiveButton(android.R.string.ok, null);
			dialog=dialogBuilder.create();
		}
		else if(id==OUTOFNUMBER_CUSTOMSMOKE_DIALOG){
			dialogBuilder.setCustomTitle(getLayoutInflater().inflate(R.layout.dialogsmoke_maxnumber_header, null));
			dialogBuilder.setMessage(String.format(getResources().getString(R.string.dialog12text),DAYCIGA_MAXATTIME));
			dialogBuilder.setPositiveButton(android.R.string.ok, dialog12ClickListener);
			dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog){
					if(BaseApp.API_LEVEL<APILEVEL_MIN_FORPICKER){
						txtCigaNumber.setText(Integer.toString(DAYCIGA_MAXATTIME));
						txtCigaNumber.requestFocus();
					}
					removeDialog(OUTOFNUMBER_CUSTOMSMOKE_DIALOG);
				}
			});
			dialog=dialogBuilder.create();
		}
		else{
			dialog=super.onCreateDialog(id);
		}
		return dialog;
	}

}
