/*
 * Lets the user choose what each of five info lines shows, using one string adapter shared by five
 * spinners. The entries are the base interface labels, plus task labels appended only for the
 * tasks reported active. Each spinner starts at the position of the label for its stored line id.
 * A selection maps the position to an id (position 0 always maps to id 0), and saveInterface
 * stores that id only when it differs from the id at the row's previous position, which the
 * startLine fields track. onResume rebuilds the entries inside the same adapter, and the fifth
 * line can only be changed when advertOff is set.
 */
package velvotix.app.cigarettemeter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

public class OptionsDisplayActivity extends BaseActivity {
	
	/**
	 * Help page index, passed as the targetPage extra when the help label opens HelperActivity.
	 */
	private static final int HELP_DISPLAYOPT_PAGENUMBER = 3;
	/**
	 * Screen name, set as the tracker's &cd field in onCreate and used as the category of every
	 * event sent from this screen.
	 */
	private static final String GA_SCREEN_LABEL = "DISPLAY SETTINGS TAB";
	
	/**
	 * The current spinner position for each row. saveInterface looks up the id at this position to
	 * detect a real change, so each listener updates it only after saving.
	 */
	private int startLine1Id, startLine2Id, startLine3Id, startLine4Id, startLine5Id;
	private ArrayList<String> infoLinesList = new ArrayList<String>();
	private CustomCigaAdapter infoLinesAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_displayoptions);
				
		// Task labels go after the base labels in fixed order (101 and 102 for task 1, 103 and 104
		// for task 2, 105 for task 3). An inactive task therefore moves later entries to lower
		// positions.
		infoLinesList = getInterfaceLabels(true);
		if (isTaskActive(1)) {
			infoLinesList.add(getInterfaceLabel(101, true));
			infoLinesList.add(getInterfaceLabel(102, true));
		}
		if (isTaskActive(2)) {
			infoLinesList.add(getInterfaceLabel(103, true));
			infoLinesList.add(getInterfaceLabel(104, true));
		}
		if (isTaskActive(3)) {
			infoLinesList.add(getInterfaceLabel(105, true));
		}
		
		// A single adapter serves all five spinners, so refreshAdapter updates every drop-down at
		// once. The drop-down resource set here affects only the opened list.
		infoLinesAdapter = new CustomCigaAdapter(this, infoLinesList);
		infoLinesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		Spinner spinnerInfoLine1 = (Spinner) findViewById(R.id.spnInfoline1);
		spinnerInfoLine1.setAdapter(infoLinesAdapter);
		// The start position comes from matching the stored line's label text.
		// ArrayAdapter.getPosition returns -1 when that text is not among the entries.
		startLine1Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(1), true));
		spinnerInfoLine1.setSelection(startLine1Id);
		// Android delivers an onItemSelected call for the preset selection. For a position above
		// 0, the id equals the one at startLine1Id, so that first call writes nothing.
		spinnerInfoLine1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int list1ID = 0;
				// Position 0 is stored as id 0 without a lookup. For example, choosing position 4
				// on row 1 passes getInterfaceIdByPosition(4), which saveInterface compares with
				// the id at the old position before startLine1Id becomes 4.
				if (position > 0) {
					list1ID = getInterfaceIdByPosition(position);
				}
				saveInterface(1, list1ID);
				// This runs after saveInterface on purpose: updating it first would make the
				// comparison always see an unchanged id, and no save would ever happen.
				startLine1Id = position;
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		Spinner spinnerInfoLine2 = (Spinner) findViewById(R.id.spnInfoline2);
		spinnerInfoLine2.setAdapter(infoLinesAdapter);
		// Rows 2 to 5 repeat row 1 and differ only in the row number passed to saveInterface and
		// in the start field they update.
		startLine2Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(2), true));
		spinnerInfoLine2.setSelection(startLine2Id);
		spinnerInfoLine2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int list2ID = 0;
				if (position > 0) {
					list2ID = getInterfaceIdByPosition(position);
				}
				saveInterface(2, list2ID);
				startLine2Id = position;
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		Spinner spinnerInfoLine3 = (Spinner) findViewById(R.id.spnInfoline3);
		spinnerInfoLine3.setAdapter(infoLinesAdapter);
		startLine3Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(3), true));
		spinnerInfoLine3.setSelection(startLine3Id);
		spinnerInfoLine3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int list3ID = 0;
				if (position > 0) {
					list3ID = getInterfaceIdByPosition(position);
				}
				saveInterface(3, list3ID);
				startLine3Id = position;
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		Spinner spinnerInfoLine4 = (Spinner) findViewById(R.id.spnInfoline4);
		spinnerInfoLine4.setAdapter(infoLinesAdapter);
		startLine4Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(4), true));
		spinnerInfoLine4.setSelection(startLine4Id);
		spinnerInfoLine4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int list4ID = 0;
				if (position > 0) {
					list4ID = getInterfaceIdByPosition(position);
				}
				saveInterface(4, list4ID);
				startLine4Id = position;
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		Spinner spinnerInfoLine5 = (Spinner) findViewById(R.id.spnInfoline5);
		spinnerInfoLine5.setAdapter(infoLinesAdapter);
		startLine5Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(5), true));
		spinnerInfoLine5.setSelection(startLine5Id);
		spinnerInfoLine5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				int list5ID = 0;
				if (position > 0) {
					list5ID = getInterfaceIdByPosition(position);
				}
				saveInterface(5, list5ID);
				startLine5Id = position;
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Without advertOff, the fifth spinner is only disabled and keeps its stored selection.
		// With advertOff, the note label is hidden and the fifth label and spinner are shown.
		if (!advertOff) {
			spinnerInfoLine5.setEnabled(false);
		} else {
			((TextView) findViewById(R.id.optlblInfolineNote)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.optlblInfoline5)).setVisibility(View.VISIBLE);
			spinnerInfoLine5.setVisibility(View.VISIBLE);
		}
		
		((TextView) findViewById(R.id.imgDisplayOptLblHelp)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The help screen opens at the display options page through the targetPage extra.
				Intent intent = new Intent(OptionsDisplayActivity.this, HelperActivity.class);
				intent.putExtra("targetPage", HELP_DISPLAYOPT_PAGENUMBER);
				startActivity(intent);
			}
		});
		
		// Установка настроек для GA
		BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// This runs on every resume, including right after onCreate, so task labels that became
		// active or inactive meanwhile show up when the user returns.
		refreshAdapter();
	}
	
	@Override
	public void onStart() {
		super.onStart();	
		BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}
	
	/**
	 * Rebuilds the entries and reloads them into the existing adapter in place, so the spinners
	 * keep their adapter, and points each spinner and its start position at its stored line again.
	 */
	private void refreshAdapter() {
		// This must build the same list in the same order as onCreate, or positions, labels and
		// colours would differ between the first display and later resumes.
		infoLinesList = getInterfaceLabels(true);
		if (isTaskActive(1)) {
			infoLinesList.add(getInterfaceLabel(101, true));
			infoLinesList.add(getInterfaceLabel(102, true));
		}
		if (isTaskActive(2)) {
			infoLinesList.add(getInterfaceLabel(103, true));
			infoLinesList.add(getInterfaceLabel(104, true));
		}
		if (isTaskActive(3)) {
			infoLinesList.add(getInterfaceLabel(105, true));
		}
		
		// Очищаем адаптер
		infoLinesAdapter.clear();
		// Заполняем строчки адаптера данными из массива
		for(String s : infoLinesList)
		infoLinesAdapter.add(s);
		
		// Start positions are recomputed because appended task labels may have moved. For
		// positions above 0, any selection callbacks this triggers compare equal in saveInterface
		// and store nothing.
		startLine1Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(1), true));
		((Spinner) findViewById(R.id.spnInfoline1)).setSelection(startLine1Id);
		startLine2Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(2), true));
		((Spinner) findViewById(R.id.spnInfoline2)).setSelection(startLine2Id);
		startLine3Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(3), true));
		((Spinner) findViewById(R.id.spnInfoline3)).setSelection(startLine3Id);
		startLine4Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(4), true));
		((Spinner) findViewById(R.id.spnInfoline4)).setSelection(startLine4Id);
		startLine5Id = infoLinesAdapter.getPosition(getInterfaceLabel(getInterfaceLineId(5), true));
		((Spinner) findViewById(R.id.spnInfoline5)).setSelection(startLine5Id);
	}
	
	/**
	 * Writes a row's line only when id differs from the id at that row's last known position. A
	 * row outside 1 to 5 leaves toSave false, so nothing is stored. A successful
	 * setInterfaceLineId sends a change event labelled with the id; a failed one reports an
	 * exception that includes the row and id.
	 */
	private void saveInterface(int row, int id) {
		boolean toSave = false;
		switch (row) {
		case 1:
			if (getInterfaceIdByPosition(startLine1Id) != id) toSave = true;
			break;
		case 2:
			if (getInterfaceIdByPosition(startLine2Id) != id) toSave = true;
			break;
		case 3:
			if (getInterfaceIdByPosition(startLine3Id) != id) toSave = true;
			break;
		case 4:
			if (getInterfaceIdByPosition(startLine4Id) != id) toSave = true;
			break;
		case 5:
			if (getInterfaceIdByPosition(startLine5Id) != id) toSave = true;
			break;
		}
		
		if (toSave) {
			if (setInterfaceLineId(row, id)) {
				sendGAEvent(GA_SCREEN_LABEL, "Change Settings", "Display Line", Integer.toString(id), 1L);
			} else {
				sendGASimpleExeption("OptionsDisplayActivity:saveInterface(int row, int id). Save Error. DOP: " + row + "|" + id, true);
			}
		}
	}
	
	/**
	 * Spinner adapter over the label strings that colours each drop-down row by its position. Only
	 * getDropDownView is overridden, so the closed spinner keeps the default look.
	 */
	public class CustomCigaAdapter extends ArrayAdapter<String> {
		public CustomCigaAdapter(Context context, ArrayList<String> values) {
			super(context, android.R.layout.simple_spinner_item, values);
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// The superclass may return a recycled convertView, so the background is applied on
			// every call, not only for new views.
			View v = super.getDropDownView(position, convertView, parent);
			applyBG(v, position);
			return v;
	    }
		
		/**
		 * The colour tag at the same index in INTERFACE_COLOR_LIST chooses the selector. Unknown
		 * tags, and positions past the array's end (caught as ArrayIndexOutOfBoundsException),
		 * both get the "other" selector.
		 */
		private void applyBG(View v, int position) {
			Drawable drawable;
			try {
				if (INTERFACE_COLOR_LIST[position].equals("red")) {
					drawable = getResources().getDrawable(R.drawable.spinneritem_important_selector);
				} else if (INTERFACE_COLOR_LIST[position].equals("blue")) {
					drawable = getResources().getDrawable(R.drawable.spinneritem_dynamic_selector);
				} else if (INTERFACE_COLOR_LIST[position].equals("orange")) {
					drawable = getResources().getDrawable(R.drawable.spinneritem_static_selector);
				} else if (INTERFACE_COLOR_LIST[position].equals("task")) {
					drawable = getResources().getDrawable(R.drawable.spinneritem_task_selector);
				} else {
					drawable = getResources().getDrawable(R.drawable.spinneritem_other_selector);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				drawable = getResources().getDrawable(R.drawable.spinneritem_other_selector);
			}
			setBG(v, drawable);
		}
	}
}
