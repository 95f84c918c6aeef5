package velvotix.app.cigarettemeter;

import android.content.Intent;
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
		
		BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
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
		refreshInfoLines();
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
		if (ciga != null && setSmokeRecord(ciga.toString())) {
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
			if (getInterfaceLineId(i + 1) == 0) {
				lay.setVisibility(View.GONE);
				continue;
			}
			String[] data = getInterfaceData(i + 1);
			lay.setVisibility(View.VISIBLE);
			((TextView) findViewById(INFO_LINES[i][1])).setText(data[0]);
			((TextView) findViewById(INFO_LINES[i][2])).setText(data[1]);
			((TextView) findViewById(INFO_LINES[i][3])).setText(data[2]);
		}
	}
}
