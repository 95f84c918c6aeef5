package velvotix.app.cigarettemeter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

/**
 * The main screen: the user's cigarettes, the smoke button and the five info lines.
 */
public class MainActivity extends BaseActivity {
	
	private static final String GA_SCREEN_LABEL = "MAIN SCREEN";
	/** Set by QuitSmokeNeedmoreinfoActivity when no-smoke mode begins: the main screen turns to it. */
	public static boolean needGoToNS = false;
	
	/** Container, label, value and extra of the info lines 1..5. */
	private static final int[][] INFO_LINES = {
		{R.id.layMaininfoLine1, R.id.txtMaininfoLine1, R.id.txtMaininfoLine1Val, R.id.txtMaininfoLine1Val_dop},
		{R.id.layMaininfoLine2, R.id.txtMaininfoLine2, R.id.txtMaininfoLine2Val, R.id.txtMaininfoLine2Val_dop},
		{R.id.layMaininfoLine3, R.id.txtMaininfoLine3, R.id.txtMaininfoLine3Val, R.id.txtMaininfoLine3Val_dop},
		{R.id.layMaininfoLine4, R.id.txtMaininfoLine4, R.id.txtMaininfoLine4Val, R.id.txtMaininfoLine4Val_dop},
		{R.id.layMaininfoLine5, R.id.txtMaininfoLine5, R.id.txtMaininfoLine5Val, R.id.txtMaininfoLine5Val_dop}
	};
	
	private Spinner spnCiga;
	private ArrayAdapter<String> cigaAdapter;
	/** The smoke button's own background, back when no task stops smoking. */
	private Drawable smokeBg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		spnCiga = (Spinner) findViewById(R.id.spnCigaMain);
		cigaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
		cigaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCiga.setAdapter(cigaAdapter);
		refreshCigaList();
		
		((Button) findViewById(R.id.btnQuickSmoke)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				smoke();
			}
		});
		initNoSmoke();
		
		// Options: what changes there (cigarettes, lines, a reset) shows when this screen resumes.
		((Button) findViewById(R.id.btnNavOptions)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, OptionsActivity.class));
			}
		});
		
		// Help: opened by hand at the last page reached; at a start of the app, while the help
		// shows by itself, HelperActivity opens at the first page not yet shown.
		((Button) findViewById(R.id.btnNavHelp)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, HelperActivity.class));
			}
		});
		// A new user is led to the options, where the first-start dialog asks for a first cigarette;
		// the help, started after it, shows on top.
		if (savedInstanceState == null && getFirstStartApp()) {
			startActivity(new Intent(this, OptionsActivity.class));
		}
		if (savedInstanceState == null && getHelpPagesDisplay()) {
			startActivity(new Intent(this, HelperActivity.class).putExtra("autoShow", true));
		}
		
		// Adding smokes and the diary: onResume refreshes the info lines when they return.
		// R.java has no diary id of the main screen: the button takes the diary label's id.
		((Button) findViewById(R.id.btnNavAddciga)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, CustomSmokeActivity.class));
			}
		});
		((Button) findViewById(R.id.txtDiaryLabel)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, DiaryActivity.class));
			}
		});
		
		((Button) findViewById(R.id.btnNavAnalytics)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, AnalyticsActivity.class));
			}
		});
		
		BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
		// runs the alarm chain of the task notifications; it stops itself when none notifies
		startService(new Intent(this, TaskService.class));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mainCigaListMustRefresh) {
			mainCigaListMustRefresh = false;
			refreshCigaList();
		}
		if (!refreshNoSmokePanel()) refreshInfoLines();
	}
	
	/** Reloads the user's cigarettes and selects the one smoked last. */
	private void refreshCigaList() {
		cigaAdapter.clear();
		cigaAdapter.addAll(getUserCigaList());
		int pos = cigaAdapter.getPosition(getTempCiga());
		if (pos >= 0) spnCiga.setSelection(pos);
	}
	
	/** Records one smoke of the chosen cigarette now. */
	private void smoke() {
		Object ciga = spnCiga.getSelectedItem();
		// the task states before this smoke: past task 1's limit or too early for task 2 it is
		// stress, as the widgets record it
		boolean overLimit = dHelper.getTask1State(dHelper.getCCount(DataHelper.PERIOD_TODAY)) == 1;
		int[] task2State = dHelper.getTask2State();
		long smokeId = ciga == null ? -1 : dHelper.insertSmoke(ciga.toString(), null, false);
		if (smokeId >= 0) {
			if (overLimit) dHelper.setTask1Stress();
			if (task2State != null) dHelper.setTask2Stress(task2State[1], smokeId);
			Toast.makeText(this, R.string.msgSmokeComplete, Toast.LENGTH_SHORT).show();
			sendGAEvent(GA_SCREEN_LABEL, "Check Smoke", "Main Screen", ciga.toString(), 1L);
		} else {
			sendGASimpleExeption("MainActivity:smoke(). The smoke was not recorded: " + ciga, false);
		}
		refreshInfoLines();
	}
	
	/** Shows the info lines chosen in the display options; a line set to none is hidden. */
	private void refreshInfoLines() {
		for (int i = 0; i < INFO_LINES.length; i++) {
			View lay = findViewById(INFO_LINES[i][0]);
			// line 5 is part of the pro version
			if (getInterfaceLineId(i + 1) == 0 || (i == 4 && !advertOff)) {
				lay.setVisibility(View.GONE);
				continue;
			}
			String[] data = getInterfaceData(i + 1);
			lay.setVisibility(View.VISIBLE);
			((TextView) findViewById(INFO_LINES[i][1])).setText(data[0]);
			((TextView) findViewById(INFO_LINES[i][2])).setText(data[1]);
			((TextView) findViewById(INFO_LINES[i][3])).setText(data[2]);
		}
		refreshSmokeButton();
	}
	
	/**
	 * The smoke button takes the stop look while a task says not to smoke now: task 3 is
	 * complete, task 1's limit for today is reached or the task is complete, or task 2's interval
	 * still runs.
	 */
	private void refreshSmokeButton() {
		int[] task2State = dHelper.getTask2State();
		boolean stop = dHelper.isTask3Complete() || dHelper.getTask1State(dHelper.getCCount(DataHelper.PERIOD_TODAY)) > 0
				|| (task2State != null && task2State[1] > 0);
		Button btn = (Button) findViewById(R.id.btnQuickSmoke);
		if (smokeBg == null) smokeBg = btn.getBackground();
		setBG(btn, stop ? getResources().getDrawable(R.drawable.btn_smoke_stop_selector) : smokeBg);
	}

	// ===========================================================
	// No-smoke mode
	// ===========================================================
	
	/** The quit, checkpoint and back-to-smoking buttons; in no-smoke mode the notices start. */
	private void initNoSmoke() {
		((Button) findViewById(R.id.btnNosmoke)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, QuitSmokeActivity.class));
			}
		});
		((Button) findViewById(R.id.btnNosmokeCP)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int sec = dHelper.getNoSmokeSec();
				Intent intent = new Intent(MainActivity.this, QuitSmokeCheckpointActivity.class);
				intent.putExtra("checkPoint", dHelper.getNoSmokeCurrentCP(sec / 3600));
				intent.putExtra("checkPointTime", sec);
				startActivity(intent);
			}
		});
		((Button) findViewById(R.id.btnSmokeReturn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(MainActivity.this)
					.setCustomTitle(getLayoutInflater().inflate(R.layout.dialogsmoke_reactivate_header, null))
					.setMessage(R.string.smoke_reactivate_text)
					.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							leaveNoSmokeMode();
						}
					})
					.setNegativeButton(R.string.btn_no, null)
					.show();
			}
		});
		if (noSmokeModeStatic) startService(new Intent(this, HealthService.class));
	}
	
	/**
	 * Shows the no-smoke panel (time without smoking, the checkpoint reached, the no-smoke lines)
	 * when the mode is on, else the smoke panel. The mode is read again when it has just begun or
	 * the data was reset. Returns whether the mode is on.
	 */
	private boolean refreshNoSmokePanel() {
		if (needGoToNS || noSmokeInterfaceMustRefresh) {
			needGoToNS = false;
			noSmokeInterfaceMustRefresh = false;
			noSmokeModeStatic = getNoSmokeMode();
		}
		findViewById(R.id.laySmokePanel).setVisibility(noSmokeModeStatic ? View.GONE : View.VISIBLE);
		findViewById(R.id.layNoSmokePanel).setVisibility(noSmokeModeStatic ? View.VISIBLE : View.GONE);
		if (!noSmokeModeStatic) return false;
		int sec = dHelper.getNoSmokeSec();
		int cp = dHelper.getNoSmokeCurrentCP(sec / 3600);
		((TextView) findViewById(R.id.txtNoSmoke)).setText(formatedTimeLong(formatedTimeLong(sec)));
		((Button) findViewById(R.id.btnNosmokeCP)).setText(cp == 0 ? getString(R.string.txtQuitSmokeCPLbl0) : getString(R.string.txtQuitSmokeCPLbl, cp));
		String[][] info = dHelper.getNoSmokeInfo();
		for (int i = 0; i < INFO_LINES.length; i++) {
			findViewById(INFO_LINES[i][0]).setVisibility(View.VISIBLE);
			for (int j = 0; j < 3; j++) ((TextView) findViewById(INFO_LINES[i][j + 1])).setText(info[i][j]);
		}
		return true;
	}
	
	/** Back to smoking: the mode goes off and the smoke panel comes back. */
	private void leaveNoSmokeMode() {
		if (dHelper.setUserField("nosmoke", "0")) {
			noSmokeModeStatic = false;
			Toast.makeText(this, R.string.smoke_reactivate_msg, Toast.LENGTH_SHORT).show();
			sendGAEvent(GA_SCREEN_LABEL, "No Smoke Event", "Back To Smoke Mode", null, 1L);
		}
		if (!refreshNoSmokePanel()) refreshInfoLines();
	}
}
