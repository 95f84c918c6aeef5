/*
 * Builds a settings screen for three goals, shown as the panels task 1, task 2 and task 3; task 2
 * also carries a time-window setting that the code stores as task 4. Each panel switches between a
 * read-only info view, filled by showTaskInfo, and an editor, filled by showEditMode. The
 * inEditMode flags decide whether OK edits the stored goal or creates a new one, and whether
 * Cancel returns to the info view or just closes the editor. onCreate restores the saved flags
 * before it inflates the layout, then wires the listeners. onSaveInstanceState writes back the
 * same keys. Confirmations and errors go through showDialog and onCreateDialog, and the result of
 * the date picker comes back through onActivityResult.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Goal settings tab. Reading, writing and removing goals, date conversion and analytics all come
 * from BaseActivity; this class only moves values between those calls and the views.
 */
public class OptionsTaskActivity extends BaseActivity {
	/**
	 * Ids handed to showDialog and matched again in onCreateDialog, so each value must stay
	 * distinct; delete ids get Yes/Cancel listeners, after-save ids only an OK button.
	 */
	private static final int TASK1_AFTERSAVE_DIALOG = 1;
	private static final int TASK1_DELETE_DIALOG = 2;
	private static final int TASK2_AFTERSAVE_DIALOG = 3;
	private static final int TASK2_DELETE_DIALOG = 4;
	private static final int TASK3_AFTERSAVE_DIALOG = 5;
	private static final int TASK3_DELETE_DIALOG = 6;
	private static final int TASK4_FAIL_DIALOG = 7;
	
	/**
	 * True while the task 1 editor was opened from an existing goal through Edit; the OK handler
	 * then edits instead of creating, and Cancel shows the info view again. It is saved in the
	 * bundle under the same name.
	 */
	private boolean task1inEditMode = false;
	/**
	 * Filled from isTaskActive in onCreate and read only there, to choose between the info view
	 * and hidden panels.
	 */
	private boolean task1active = false;
	/**
	 * Mirrors whether the task 1 action-button row is open, so a rotation can reopen it; set only
	 * through setTask1ContActive.
	 */
	private boolean task1contActive = false;
	/**
	 * Set by showTaskInfo(1): false once the remaining amount rounds to zero or below, which hides
	 * the Edit button the next time the button row opens.
	 */
	private boolean editable = true;
	
	private boolean task2inEditMode = false;
	private boolean task2active = false;
	private boolean task2contActive = false;
	
	private boolean task3inEditMode = false;
	private boolean task3active = false;	
	private boolean task3contActive = false;
	/**
	 * Same role as editable for task 3, set false in showTaskInfo(3) when the stored failed flag
	 * is 1.
	 */
	private boolean editable3 = true;
	
	private RelativeLayout task1Cont;
	private RelativeLayout layTask1Opt;
	private RelativeLayout layTask1Info;
	private EditText Task1OptInput1;
	private EditText Task1OptInput2;
	private Spinner Task1OptSpn;
	private LinearLayout Task1InfoBtnsCont;

	private RelativeLayout task2Cont;
	private RelativeLayout layTask2Opt;
	private RelativeLayout layTask2Info;
	private EditText Task2OptInput1;
	private EditText Task2OptInput2;
	private Spinner Task2OptSpn;
	private Spinner Task4Spn1;
	private Spinner Task4Spn2;
	private LinearLayout Task2InfoBtnsCont;
	private CheckBox chkTask4;
	
	private RelativeLayout task3Cont;
	private RelativeLayout layTask3Opt;
	private RelativeLayout layTask3Info;
	private Button Task3DateBtn;
	private Button Task3OptBtnOk;
	private LinearLayout Task3InfoBtnsCont;
	
	/**
	 * Read once in onCreate; 0 selects the USA date format and the USA hour list everywhere a date
	 * or hour is shown or parsed on this screen.
	 */
	private int startWeekday;
	
	/**
	 * Upper bound for a stored time-unit index: showEditMode keeps indices 0 through 2 and resets
	 * anything else, such as 5 or -1, to 0.
	 */
	private static final int TIMEUNIT_COUNT = 2;
	/**
	 * Page numbers sent as the "targetPage" extra to HelperActivity by the four help labels.
	 */
	private static final int HELP_TASKLBL_PAGENUMBER = 20;
	private static final int HELP_TASK1_PAGENUMBER = 22;
	private static final int HELP_TASK2_PAGENUMBER = 23;
	private static final int HELP_TASK3_PAGENUMBER = 24;
	
	/**
	 * Used both as the event category for sendGAEvent and as the screen name set on the tracker at
	 * the end of onCreate.
	 */
	private static final String GA_SCREEN_LABEL = "TASK SETTINGS TAB";
	

	
	/**
	 * Opens or closes the task 1 action-button row and swaps the container background to match.
	 * The Edit button inside it is shown only when editable is true, so showTaskInfo(1) must have
	 * run first to set that flag. Closing leaves the Edit button's visibility as it was.
	 */
	private void setTask1ContActive (boolean flag) {
		Button Task1InfoBtnEdit = (Button) findViewById(R.id.Task1InfoBtnEdit);

		if(flag) {
			if (editable) {
				Task1InfoBtnEdit.setVisibility(View.VISIBLE);
			} else {
				Task1InfoBtnEdit.setVisibility(View.GONE);
			}			
			Task1InfoBtnsCont.setVisibility(View.VISIBLE);
			setBG(task1Cont, getResources().getDrawable(R.drawable.task_cont_active));
			task1contActive = true;							
		} else {
			Task1InfoBtnsCont.setVisibility(View.GONE);
			setBG(task1Cont, getResources().getDrawable(R.drawable.infoline_bg));
			task1contActive = false;
		}
	}

	
	/**
	 * Task 2 has no editable flag, so unlike tasks 1 and 3 this never touches the Edit button; it
	 * only toggles the row, the background and task2contActive.
	 */
	private void setTask2ContActive (boolean flag) {
		if (flag) {
			Task2InfoBtnsCont.setVisibility(View.VISIBLE);
			setBG(task2Cont, getResources().getDrawable(R.drawable.task_cont_active));
			task2contActive = true;
		} else {
			Task2InfoBtnsCont.setVisibility(View.GONE);
			setBG(task2Cont, getResources().getDrawable(R.drawable.infoline_bg));
			task2contActive = false;
		}
	}
	

	/**
	 * Same as setTask1ContActive but driven by editable3, so a failed date goal opens a row with
	 * only Delete.
	 */
	private void setTask3ContActive (boolean flag) {
		Button Task3InfoBtnEdit = (Button) findViewById(R.id.Task3InfoBtnEdit);
		if(flag) {
			if (editable3) {
				Task3InfoBtnEdit.setVisibility(View.VISIBLE);
			} else {
				Task3InfoBtnEdit.setVisibility(View.GONE);
			}
			Task3InfoBtnsCont.setVisibility(View.VISIBLE);
			setBG(task3Cont, getResources().getDrawable(R.drawable.task_cont_active));
			task3contActive = true;								
		} else {
			Task3InfoBtnsCont.setVisibility(View.GONE);
			setBG(task3Cont, getResources().getDrawable(R.drawable.infoline_bg));
			task3contActive = false;
		}			
	}
	
	
	/**
	 * Switches one panel to its editor, filled from stored values; the id is 1, 2 or 3, and any
	 * other id does nothing. The edit flag is set first so that the OK and Cancel handlers treat
	 * the next press as an edit. For tasks 1 and 2, string index 1 fills the first input, index 2
	 * the second and index 3 the spinner.
	 */
	private void showEditMode(int id) {
		if (id == 1) {
			task1inEditMode = true;
			layTask1Info.setVisibility(View.GONE);
			String[] task1info = getTask1info(false, false);
			Task1OptInput1.setText(task1info[1]);
			Task1OptInput2.setText(task1info[2]);
			int timeUnitsIndex = 0;
			// A stored index that fails to parse is reported and leaves the spinner at position 0;
			// for example "x" gives 0, while "1" selects the second entry.
			try {
				timeUnitsIndex = Integer.parseInt(task1info[3]);
			} catch (NumberFormatException e) {
				sendGASimpleExeption("OptionsTaskActivity:showEditMode. TASK1_ID. NumberFormatException:" + e, true);
			}
			
			if (timeUnitsIndex>TIMEUNIT_COUNT || timeUnitsIndex < 0) {
				timeUnitsIndex = 0;
			}
			Task1OptSpn.setSelection(timeUnitsIndex);
			layTask1Opt.setVisibility(View.VISIBLE);

		} else if (id == 2) {
			task2inEditMode = true;
			layTask2Info.setVisibility(View.GONE);
			String[] task2info = getTask2info(false);
			Task2OptInput1.setText(task2info[1]);
			Task2OptInput2.setText(task2info[2]);
			CheckBox chkTask2Notic = (CheckBox) findViewById(R.id.chkTask2Notic);
			// The notification flag is stored as text; only the exact string "1" checks the box,
			// and null or any other value clears it.
			if (task2info[5] != null && task2info[5].equals("1")) {
				chkTask2Notic.setChecked(true);
			} else {
				chkTask2Notic.setChecked(false);
			}

			int timeUnitsIndex = 0;
			try {
				timeUnitsIndex = Integer.parseInt(task2info[3]);
			} catch (NumberFormatException e) {
				sendGASimpleExeption("OptionsTaskActivity:showEditMode. TASK2_ID. NumberFormatException:" + e, true);
			}
			
			if (timeUnitsIndex > TIMEUNIT_COUNT || timeUnitsIndex < 0) {
				timeUnitsIndex = 0;
			}
			Task2OptSpn.setSelection(timeUnitsIndex);
			
			
			// Index 0 of the task 4 array is the on/off flag (1 means on); indices 1 and 2 are the
			// spinner positions. Enabling is set here directly because setChecked fires the
			// checkbox listener only when the state actually changes.
			int[] task4info = getTask4info();
			Task4Spn1.setSelection(task4info[1]);
			Task4Spn2.setSelection(task4info[2]);
			if (task4info[0] == 1) {
				chkTask4.setChecked(true);
				Task4Spn1.setEnabled(true);
				Task4Spn2.setEnabled(true);
			} else {
				chkTask4.setChecked(false);
				Task4Spn1.setEnabled(false);
				Task4Spn2.setEnabled(false);
			}
			
			
			layTask2Opt.setVisibility(View.VISIBLE);

		} else if (id == 3) {
			task3inEditMode = true;
			layTask3Info.setVisibility(View.GONE);
			String dateFormat = "";
			int[] task3info = getTask3info();

			// The button text written here is parsed back with the same format by the OK handler,
			// so both places must pick the format by the same startWeekday rule.
			if (startWeekday == 0) {
				dateFormat = getResources().getString(R.string.datetimeFormatUSA);
			} else {
				dateFormat = getResources().getString(R.string.datetimeFormat);
			}
			
			String Task3DateBtnValue = getDatetimeFromTimestamp(task3info[0], dateFormat);
			Task3DateBtn.setText(Task3DateBtnValue);
			
			CheckBox chkTask3Notic = (CheckBox) findViewById(R.id.chkTask3Notic);
			// Task 3 stores its notification flag as an int at index 3, unlike task 2's string
			// "1".
			if (task3info[3] == 1) {
				chkTask3Notic.setChecked(true);
			} else {
				chkTask3Notic.setChecked(false);
			}
			layTask3Opt.setVisibility(View.VISIBLE);
		}
	}
	

	/**
	 * Reverse of showEditMode: clears the edit flag, hides the editor, renders stored values into
	 * the info view and shows it. The OK and Cancel handlers call it after saving, and onCreate
	 * calls it for active goals; for task 1 it also recomputes editable, and for task 3 it
	 * recomputes editable3.
	 */
	private void showTaskInfo(int id) {
		if (id == 1) {
			task1inEditMode = false;
			layTask1Opt.setVisibility(View.GONE);
			String[] task1info = getTask1info(false, false);

			TextView Task1InfoVal1 = (TextView) findViewById(R.id.Task1InfoVal1);
			try {
				// If the remaining amount does not parse, the whole progress block is skipped and
				// reported, but the other info fields below are still filled.
				float leftQty = Float.parseFloat(task1info[1]);
				
				TextView Task1InfoProgressVal = (TextView) findViewById(R.id.Task1InfoProgressVal);
				TextView Task1InfoProgressTxt = (TextView) findViewById(R.id.Task1InfoProgressTxt);
				// Rounding decides the branch: a remaining 0.4 becomes 0 and counts as finished or
				// failed, while 0.6 becomes 1 and keeps the goal active.
				int leftQtyInt = Math.round(leftQty);
				if (leftQtyInt > 0) {
					// getTask1Stress returns a percentage, or -1000, which leaves the progress
					// text as it was; negative results are clamped to 0 before colouring.
					int task1LeftInt = getTask1Stress(task1info[1], task1info[5]);
					
					if (task1LeftInt != -1000) {
						if (task1LeftInt < 0) {
							task1LeftInt = 0;
						}
						
						// Colour bands are 0 to 25, 26 to 50, 51 to 89 and 90 and up; for example
						// 42 takes infoLineS_bg and 90 takes infoLineG_bg.
						if (task1LeftInt <= 25) {
							Task1InfoProgressVal.setTextColor(getResources().getColor(R.color.task_progress0));
						} else if (task1LeftInt <= 50) {
							Task1InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLineS_bg));
						} else if (task1LeftInt < 90) {
							Task1InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLine_bg));
						} else {
							Task1InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLineG_bg));
						}
							
						Task1InfoProgressVal.setText(Integer.toString(task1LeftInt) + "%");	
					}

					
					Task1InfoVal1.setText(task1info[1]);
					
					Task1InfoProgressTxt.setVisibility(View.VISIBLE);
					// Written here and read by setTask1ContActive, so Edit stays available only
					// while the goal still has something left.
					editable = true;
				} else {
					// Index 6 equal to "fail" shows the failed text; any other value shows the
					// completed text and hides the progress caption. In the failed case the
					// caption keeps whatever visibility it had.
					if (task1info[6] != null && task1info[6].equals("fail")) {
						Task1InfoProgressVal.setText(getResources().getString(R.string.task1_fail));
						Task1InfoProgressVal.setTextColor(getResources().getColor(R.color.task_progress0));
					} else {
						Task1InfoProgressVal.setText(getResources().getString(R.string.task1_complete));
						Task1InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLineG_bg));	
						Task1InfoProgressTxt.setVisibility(View.GONE);
					}

					
					Task1InfoVal1.setText("0");
					editable = false;
				}

			} catch (NumberFormatException e) {
				sendGASimpleExeption("OptionsTaskActivity:showTaskInfo. TASK1_ID. NumberFormatException:" + e, true);
			}
					
			TextView Task1InfoVal2 = (TextView) findViewById(R.id.Task1InfoVal2);
			TextView Task1InfoVal3 = (TextView) findViewById(R.id.Task1InfoVal3);
			TextView Task1InfoPodtext3 =(TextView) findViewById(R.id.Task1InfoPodtext3);
			Task1InfoVal2.setText(task1info[0]);
			// The decrement is shown with a leading minus, so a stored "2" displays as "-2".
			Task1InfoVal3.setText("-" + task1info[2]);

			
			String[] task1TimeUnits = getResources().getStringArray(R.array.taskTimeUnits);		
			String Task1InfoPodtext3Value = "";
			
			
			// Catching Exception covers both a non-numeric index and one past the end of the
			// array; either way the caption stays empty.
			try {
				Task1InfoPodtext3Value = task1TimeUnits[Integer.parseInt(task1info[3])];
			} catch (Exception e) {
				//ничего не меняем
			}
			Task1InfoPodtext3.setText(Task1InfoPodtext3Value);
			layTask1Info.setVisibility(View.VISIBLE);

		} else if (id == 2) {// Task2			
			task2inEditMode = false;
			layTask2Opt.setVisibility(View.GONE);
			String[] task2info = getTask2info(false);
			
			TextView Task2InfoVal1 = (TextView) findViewById(R.id.Task2InfoVal1);
			
			try {
				TextView Task2InfoProgressVal = (TextView) findViewById(R.id.Task2InfoProgressVal);
				// Same scheme as task 1, except that -1000 shows the question string and the top
				// band starts at 100 instead of 90, so 95 is coloured infoLine_bg here.
				int task2LeftInt = getTask2Stress();
				
				if (task2LeftInt == -1000) {
					Task2InfoProgressVal.setText(getResources().getString(R.string.question));
				} else {
					if (task2LeftInt < 0) {
						task2LeftInt = 0;
					}
					
					if (task2LeftInt <= 25) {
						Task2InfoProgressVal.setTextColor(getResources().getColor(R.color.task_progress0));
					} else if (task2LeftInt <= 50) {
						Task2InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLineS_bg));
					} else if (task2LeftInt < 100) {
						Task2InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLine_bg));
					} else {
						Task2InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLineG_bg));
					}				

					Task2InfoProgressVal.setText(Integer.toString(task2LeftInt) + "%");						
				}
				
				
												
				// The first value for task 2 comes from index 7, not index 1, which holds the
				// interval that the editor shows.
				Task2InfoVal1.setText(task2info[7]);
			} catch (NumberFormatException e) {
				sendGASimpleExeption("OptionsTaskActivity:showTaskInfo. TASK2_ID. NumberFormatException:" + e, true);
			}
			
			TextView Task2InfoVal2 = (TextView) findViewById(R.id.Task2InfoVal2);
			TextView Task2InfoVal3 = (TextView) findViewById(R.id.Task2InfoVal3);
			TextView Task2InfoPodtext3 =(TextView) findViewById(R.id.Task2InfoPodtext3);
			Task2InfoVal2.setText(task2info[0]);
			String shortMin = getResources().getString(R.string.short_minute);
			// Shown as a plus sign, the stored value and the short-minute suffix, for example
			// "+15" followed by that suffix.
			Task2InfoVal3.setText("+" + task2info[2] + shortMin);

			
			String[] task2TimeUnits = getResources().getStringArray(R.array.taskIntervalUnits);
			String Task2InfoPodtext3Value = "";
			try {
				// Task 2 looks up its caption in taskIntervalUnits, the same array its editor
				// spinner uses, not in task 1's taskTimeUnits.
				Task2InfoPodtext3Value = task2TimeUnits[Integer.parseInt(task2info[3])];
			} catch (Exception e) {
				//ничего не меняем
			}
			Task2InfoPodtext3.setText(Task2InfoPodtext3Value);
			
			TextView Task2NoticVal = (TextView) findViewById(R.id.Task2NoticVal);
			if (task2info[5] != null && task2info[5].equals("1")) {
				Task2NoticVal.setText(getResources().getText(R.string.optTask_tNoticOn));
				Task2NoticVal.setTextColor(getResources().getColor(R.color.infoLineG_bg));
			} else {
				Task2NoticVal.setText(getResources().getText(R.string.optTask_tNoticOff));
				Task2NoticVal.setTextColor(getResources().getColor(R.color.task_progress0));
			}

			int[] task4info = getTask4info();
			if (task4info[0] == 1) {
				// The task 4 line appears only when its stored flag is 1; getHourName turns both
				// spinner positions into labels using the same startWeekday choice as the hour
				// spinners.
				String Task4Val = String.format(getResources().getString(R.string.optTask_t2t4), getHourName(task4info[1], startWeekday), getHourName(task4info[2], startWeekday));
				TextView Task4InfoVal = (TextView) findViewById(R.id.Task4InfoVal);
				Task4InfoVal.setText(Task4Val);
				Task4InfoVal.setVisibility(View.VISIBLE);
			} else {
				TextView Task4InfoVal = (TextView) findViewById(R.id.Task4InfoVal);
				Task4InfoVal.setVisibility(View.GONE);
			}
			
			layTask2Info.setVisibility(View.VISIBLE);
			

		} else if (id == 3) {

			task3inEditMode = false;
			layTask3Opt.setVisibility(View.GONE);
			int[] task3info = getTask3info();
			
			String dateFormat = "";
			TextView lay2Task3Info = (TextView) findViewById(R.id.lay2Task3Info);
			if (startWeekday == 0) {
				dateFormat = getResources().getString(R.string.datetimeFormatUSA);
			} else {
				dateFormat = getResources().getString(R.string.datetimeFormat);
			}
			lay2Task3Info.setText(getDatetimeFromTimestamp(task3info[0], dateFormat));
						
			TextView Task3InfoProgressVal = (TextView) findViewById(R.id.Task3InfoProgressVal);
			TextView Task3InfoProgressTxt = (TextView) findViewById(R.id.Task3InfoProgressTxt);
			// editable3 is reset on every render, so a goal that stops being failed gets its Edit
			// button back.
			editable3 = true;
			if (task3info[2] == 1) {
				editable3 = false;
				Task3InfoProgressTxt.setVisibility(View.GONE);
				Task3InfoProgressVal.setText(getResources().getText(R.string.task1_fail));
				Task3InfoProgressVal.setTextColor(getResources().getColor(R.color.task_progress0));
			} else {
				// Index 1 above zero means time is still left and is shown formatted; zero or less
				// shows the completed text. This branch is reached only when the failed flag is
				// not 1.
				if (task3info[1] > 0 ) {					
					Task3InfoProgressTxt.setVisibility(View.VISIBLE);
					Task3InfoProgressVal.setText(formatedTimeLong(formatedTimeLong(task3info[1])));
					Task3InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLineS_bg));
				} else {
					Task3InfoProgressTxt.setVisibility(View.GONE);
					Task3InfoProgressVal.setText(getResources().getText(R.string.task3_complete));
					Task3InfoProgressVal.setTextColor(getResources().getColor(R.color.infoLineG_bg));
				}
			}


			
			TextView Task3NoticVal = (TextView) findViewById(R.id.Task3NoticVal);
			if (task3info[3] == 1) {
				Task3NoticVal.setText(getResources().getText(R.string.optTask_tNoticOn));
				Task3NoticVal.setTextColor(getResources().getColor(R.color.infoLineG_bg));
			} else {
				Task3NoticVal.setText(getResources().getText(R.string.optTask_tNoticOff));
				Task3NoticVal.setTextColor(getResources().getColor(R.color.task_progress0));
			}
			
			layTask3Info.setVisibility(View.VISIBLE);		
		}
	}
	
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 6 matches the startActivityForResult call in the date button handler. A
		// cancelled result is ignored and leaves the button text and the OK state unchanged.
		if (requestCode == 6) {
			if (resultCode == RESULT_OK) {
				// The picker returns its date as a string in the "result" extra; it is reformatted
				// into the same display format the OK handler later parses.
				String dateInTimestampFormat = data.getStringExtra("result");
				if (dateInTimestampFormat != null) {
					String dateFormat = "";
					if (startWeekday == 0) {
						dateFormat = getResources().getString(R.string.datetimeFormatUSA);
					} else {
						dateFormat = getResources().getString(R.string.datetimeFormat);
					}
					
					String Task3DateBtnValue = getDatetimeInFormat(dateInTimestampFormat, dateFormat);
			    	Task3DateBtn.setText(Task3DateBtnValue);
			    	// OK is enabled here because the button now holds a real date instead of the
			    	// placeholder text.
			    	Task3OptBtnOk.setEnabled(true);

				} else {
					sendGASimpleExeption("OptionsTaskActivity:onActivityResult. date == null", true);
				}
			}			
		}
	}
	
	
	/**
	 * Yes on the task 1 delete dialog: removes the goal and, on success, closes the button row and
	 * hides the info view, leaving the panel as if no goal existed. Failure keeps the view and
	 * reports the error.
	 */
	private DialogInterface.OnClickListener dialogDeleteTask1ClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			boolean deleteOK = removeTask(1);
			if (deleteOK) {
				Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1deleteSuccess, Toast.LENGTH_SHORT).show();
				setTask1ContActive(false);
				layTask1Info.setVisibility(View.GONE);
				sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Remove Task", "Task 1",1L);
			} else {
				Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1deleteError, Toast.LENGTH_LONG).show();
				sendGASimpleExeption("OptionsTaskActivity:dialogDeleteTask1ClickListener. Не удалось удалить цель", true);
			}			
		}
	};
	
	/**
	 * Cancel on a delete dialog only closes the action-button row opened before Delete was
	 * pressed.
	 */
	private DialogInterface.OnClickListener dialogDeleteTask1CancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			setTask1ContActive(false);
		}
	};
	
	/**
	 * Deleting task 2 also removes task 4, because both are edited and shown together in this
	 * panel; task 4 is removed only after task 2 was removed successfully.
	 */
	private DialogInterface.OnClickListener dialogDeleteTask2ClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			boolean deleteOK = removeTask(2);
			
			if (deleteOK) {
				Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1deleteSuccess, Toast.LENGTH_SHORT).show();
				
				removeTask(4);
				
				setTask2ContActive(false);
				layTask2Info.setVisibility(View.GONE);
				sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Remove Task", "Task 2",1L);
			} else {
				Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1deleteError, Toast.LENGTH_LONG).show();
				sendGASimpleExeption("OptionsTaskActivity:dialogDeleteTask2ClickListener. Не удалось удалить цель", true);
			}			
		}
	};
	
	
	private DialogInterface.OnClickListener dialogDeleteTask2CancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			setTask2ContActive(false);
		}
	};
	
	
	/**
	 * Same flow as task 1 deletion for the task 3 date goal.
	 */
	private DialogInterface.OnClickListener dialogDeleteTask3ClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			boolean deleteOK = removeTask(3);
			
			if (deleteOK) {
				Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1deleteSuccess, Toast.LENGTH_SHORT).show();
				setTask3ContActive(false);
				layTask3Info.setVisibility(View.GONE);
				sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Remove Task", "Task 3",1L);
			} else {
				Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1deleteError, Toast.LENGTH_LONG).show();
				sendGASimpleExeption("OptionsTaskActivity:dialogDeleteTask3ClickListener. Не удалось удалить цель", true);
			}			
		}
	};
	
	
	private DialogInterface.OnClickListener dialogDeleteTask3CancelListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			setTask3ContActive(false);
		}
	};
	


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the flags are read from the bundle before the layout exists, the
		// views are looked up, panel visibility is decided from those flags and stored goals, and
		// only then are the listeners and adapters attached.
		super.onCreate(savedInstanceState);

		boolean editorOpened = false;
		boolean editor2Opened = false;
		boolean editor3Opened = false;

		startWeekday = getStartWeekDay();

		// The keys must match those written in onSaveInstanceState; on a fresh start every flag
		// keeps its field default.
		if (savedInstanceState != null) {
			task1inEditMode = savedInstanceState.getBoolean("task1inEditMode");	
			editorOpened = savedInstanceState.getBoolean("editorOpened");
			task1contActive = savedInstanceState.getBoolean("task1contActive");	
			editable = savedInstanceState.getBoolean("editable");
			
			task2inEditMode = savedInstanceState.getBoolean("task2inEditMode");	
			editor2Opened = savedInstanceState.getBoolean("editor2Opened");
			task2contActive = savedInstanceState.getBoolean("task2contActive");	


			task3inEditMode = savedInstanceState.getBoolean("task3inEditMode");	
			editor3Opened = savedInstanceState.getBoolean("editor3Opened");
			task3contActive = savedInstanceState.getBoolean("task3contActive");
			editable3 = savedInstanceState.getBoolean("editable3");
		}

		setContentView(R.layout.activity_tab_task);
		
		task1Cont = (RelativeLayout) findViewById(R.id.task1Cont);
		layTask1Opt = (RelativeLayout) findViewById(R.id.layTask1Opt);
		layTask1Info = (RelativeLayout) findViewById(R.id.layTask1Info);
		TextView taskLbl1 = (TextView) findViewById(R.id.taskLbl1);
		Task1OptInput1 = (EditText) findViewById(R.id.Task1OptInput1);
		Task1OptInput2 = (EditText) findViewById(R.id.Task1OptInput2);
		Button Task1OptBtnOk = (Button) findViewById(R.id.Task1OptBtnOk);
		Task1OptSpn = (Spinner) findViewById(R.id.Task1OptSpn);
		Button Task1OptBtnCancel = (Button) findViewById(R.id.Task1OptBtnCancel);
		Task1InfoBtnsCont = (LinearLayout) findViewById(R.id.Task1InfoBtnsCont);
		Button Task1InfoBtnEdit = (Button) findViewById(R.id.Task1InfoBtnEdit);
		Button Task1InfoBtnDelete = (Button) findViewById(R.id.Task1InfoBtnDelete);
		
		task2Cont = (RelativeLayout) findViewById(R.id.task2Cont);
		layTask2Opt = (RelativeLayout) findViewById(R.id.layTask2Opt);
		layTask2Info = (RelativeLayout) findViewById(R.id.layTask2Info);
		TextView taskLbl2 = (TextView) findViewById(R.id.taskLbl2);
		Task2OptInput1 = (EditText) findViewById(R.id.Task2OptInput1);
		Task2OptInput2 = (EditText) findViewById(R.id.Task2OptInput2);
		Button Task2OptBtnOk = (Button) findViewById(R.id.Task2OptBtnOk);
		Task2OptSpn = (Spinner) findViewById(R.id.Task2OptSpn);
		Button Task2OptBtnCancel = (Button) findViewById(R.id.Task2OptBtnCancel);
		Task2InfoBtnsCont = (LinearLayout) findViewById(R.id.Task2InfoBtnsCont);
		Button Task2InfoBtnEdit = (Button) findViewById(R.id.Task2InfoBtnEdit);
		Button Task2InfoBtnDelete = (Button) findViewById(R.id.Task2InfoBtnDelete);
		
		Task4Spn1 = (Spinner) findViewById(R.id.Task4Spn1);
		Task4Spn2 = (Spinner) findViewById(R.id.Task4Spn2);

		task3Cont = (RelativeLayout) findViewById(R.id.task3Cont);
		layTask3Opt = (RelativeLayout) findViewById(R.id.layTask3Opt);
		layTask3Info = (RelativeLayout) findViewById(R.id.layTask3Info);
		TextView taskLbl3 = (TextView) findViewById(R.id.taskLbl3);
		Task3DateBtn = (Button) findViewById(R.id.Task3OptInput1);
		Task3OptBtnOk = (Button) findViewById(R.id.Task3OptBtnOk);
		Button Task3OptBtnCancel = (Button) findViewById(R.id.Task3OptBtnCancel);
		Task3InfoBtnsCont = (LinearLayout) findViewById(R.id.Task3InfoBtnsCont);
		Button Task3InfoBtnEdit = (Button) findViewById(R.id.Task3InfoBtnEdit);
		Button Task3InfoBtnDelete = (Button) findViewById(R.id.Task3InfoBtnDelete);
		
		RelativeLayout taskNoSmokeMode = (RelativeLayout) findViewById(R.id.taskNoSmokeMode);
		
		// In no-smoke mode all three goal panels are hidden behind one notice; the listeners are
		// still attached but their containers cannot be seen.
		if (getNoSmokeMode()) {
			taskNoSmokeMode.setVisibility(View.VISIBLE);
			task1Cont.setVisibility(View.GONE);
			task2Cont.setVisibility(View.GONE);
			task3Cont.setVisibility(View.GONE);
		} else {
			taskNoSmokeMode.setVisibility(View.GONE);
			task1Cont.setVisibility(View.VISIBLE);
			task2Cont.setVisibility(View.VISIBLE);
			task3Cont.setVisibility(View.VISIBLE);
		}
		

		task1active = isTaskActive(1);
		task2active = isTaskActive(2);
		task3active = isTaskActive(3);
		
		// A restored editor only has its visibility set; its inputs are not refilled here, and the
		// matching inEditMode flag came from the bundle.
		if (editorOpened) {
			layTask1Opt.setVisibility(View.VISIBLE);
			layTask1Info.setVisibility(View.GONE);
		} else if (task1active) {
			showTaskInfo(1);
			if(task1contActive) {
				setTask1ContActive(true);
			}			
		} else {
			layTask1Opt.setVisibility(View.GONE);
			layTask1Info.setVisibility(View.GONE);
		}
		
		
		
		if (editor2Opened) {
			layTask2Opt.setVisibility(View.VISIBLE);
			layTask2Info.setVisibility(View.GONE);
		} else if (task2active) {
			showTaskInfo(2);
			if(task2contActive) {
				setTask2ContActive(true);
			}			
		} else {
			layTask2Opt.setVisibility(View.GONE);
			layTask2Info.setVisibility(View.GONE);
		}
		
		
		
		if (editor3Opened) {
			layTask3Opt.setVisibility(View.VISIBLE);
			layTask3Info.setVisibility(View.GONE);
		} else if (task3active) {
			showTaskInfo(3);
			if(task3contActive) {
				setTask3ContActive(true);
			}			
		} else {
			layTask3Opt.setVisibility(View.GONE);
			layTask3Info.setVisibility(View.GONE);
		}
		
		
		/*Обработчики нажатий, общие*/

		task1Cont.setOnClickListener(new View.OnClickListener() {
			// Tapping a container toggles its button row only while the info view is visible; with
			// no goal, or while editing, the tap does nothing.
			public void onClick(View view) {
				if (layTask1Info.isShown()) {
					if(Task1InfoBtnsCont.isShown()) {
						setTask1ContActive(false); 
					} else {
						setTask1ContActive(true);
					}						
				}
			}
	    });

		taskLbl1.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				//если ничего еще нет, то открыть редактор
				//если уже есть действующая цель и инфо, то показать окно управления
				if (!layTask1Info.isShown() && !task1inEditMode) {

					// This branch is the create path: with no info view and no edit in progress,
					// each tap on the label opens or closes an empty editor.
					if (layTask1Opt.isShown()) {
						layTask1Opt.setVisibility(View.GONE);
					} else {
						layTask1Opt.setVisibility(View.VISIBLE);
					}
				} else if (!task1inEditMode){
					// With a goal shown, the label acts like the container and toggles the button
					// row; while editing, label taps are ignored.
					if(Task1InfoBtnsCont.isShown()) {
						setTask1ContActive(false);
					} else {
						setTask1ContActive(true);
					}	
				}
			}
	    });
		
		
		
		
		
		task2Cont.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {		
				if (layTask2Info.isShown()) {
					if(Task2InfoBtnsCont.isShown()) {
						setTask2ContActive(false); 
					} else {
						setTask2ContActive(true);
					}						
				}
			}
	    });

		taskLbl2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				//если ничего еще нет, то открыть редактор
				//если уже есть действующая цель и инфо, то показать окно управления
				if (!layTask2Info.isShown() && !task2inEditMode) {

					if (layTask2Opt.isShown()) {
						layTask2Opt.setVisibility(View.GONE);
					} else {
						layTask2Opt.setVisibility(View.VISIBLE);
					}
				} else if (!task2inEditMode){
					if(Task2InfoBtnsCont.isShown()) {
						setTask2ContActive(false);
					} else {
						setTask2ContActive(true);
					}	
				}
			}
	    });
		
		task3Cont.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {		
				if (layTask3Info.isShown()) {
					if(Task3InfoBtnsCont.isShown()) {
						setTask3ContActive(false); 
					} else {
						setTask3ContActive(true);
					}						
				}
			}
	    });

		taskLbl3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				//если ничего еще нет, то открыть редактор
				//если уже есть действующая цель и инфо, то показать окно управления
				if (!layTask3Info.isShown() && !task3inEditMode) {

					if (layTask3Opt.isShown()) {
						layTask3Opt.setVisibility(View.GONE);
					} else {
						layTask3Opt.setVisibility(View.VISIBLE);
						
					}
				} else if (!task3inEditMode){
					if(Task3InfoBtnsCont.isShown()) {
						setTask3ContActive(false);
					} else {
						setTask3ContActive(true);
					}	
				}
			}
	    });
		
		
		/*Обработчики нажатий, task1*/
		
		
		Task1InfoBtnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// showDialog builds each id through onCreateDialog the first time and then reuses
				// that dialog, so content set in onCreateDialog is not rebuilt on later shows.
				showDialog(TASK1_DELETE_DIALOG);
			}
	    });


		Task1InfoBtnEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The editor is filled before the row is closed; closing the row does not affect
				// the editor, which has replaced the info view.
				showEditMode(1);
				setTask1ContActive(false);
			}
	    });
		
		
		Task1OptBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// In edit mode Cancel goes back to the stored values via showTaskInfo, which also
				// clears the edit flag; in create mode it simply hides the editor.
				if (task1inEditMode) {
					showTaskInfo(1);
				} else {
					layTask1Opt.setVisibility(View.GONE);
				}				
			}
	    });

		
		Task1OptBtnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Flow: parse the amount, then the decrement, then the spinner; an amount of zero
				// or less, or a position of -1, ends the handler silently.
				float margValue = 0;
				float decrValue = 0;				
				String margValueStr = Task1OptInput1.getText().toString();

				try {
					margValue = Float.parseFloat(margValueStr);
				} catch (NumberFormatException e) {
					sendGASimpleExeption("OptionsTaskActivity:Task1OptBtnOk. NumberFormatException:" + e, true);
				}
				if (margValue > 0) {
					String decrValueStr = Task1OptInput2.getText().toString();

					try {
						// A decrement that does not parse is not reported and is saved as 0; for
						// example an empty field gives 0.
						decrValue = Float.parseFloat(decrValueStr);
					} catch (NumberFormatException e) {
					}
					int timeUnitsIndex = Task1OptSpn.getSelectedItemPosition();

					if (timeUnitsIndex >= 0) {
						
						if (task1inEditMode) {
							// Previous values are parsed in one try block, so a failure on an
							// early field leaves that field and every later one at 0 for the
							// comparison.
							String[] task1info = getTask1info(false, false);
							
							
                            float task1margPrev = 0;
                            int timeUnitsIndexPrev = 0;
                            float task1margPrevDecr = 0;
                            try {
                            	task1margPrev = Float.parseFloat(task1info[1]);
                            	timeUnitsIndexPrev = Integer.parseInt(task1info[3]);
                            	task1margPrevDecr = Float.parseFloat(task1info[2]);
                            } catch (NumberFormatException e) {}
                             
			
							// Example: stored 10, 1 and unit 0 against input 10, 1 and unit 0
							// gives the "nothing changed" toast and writes nothing; changing any
							// one value saves and clears the stored progress through
							// clearTaskStress.
							if (task1margPrev == margValue && task1margPrevDecr == decrValue && timeUnitsIndexPrev == timeUnitsIndex) {
								Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1editError, Toast.LENGTH_LONG).show();
							} else {
								editTask1(margValue, decrValue, timeUnitsIndex);
								clearTaskStress(1);
								Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1editSuccess, Toast.LENGTH_LONG).show();
								sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Edit Task", "Task 1",1L);
							}							
							// Called on both branches so the editor closes and the edit flag
							// resets even when nothing changed.
							showTaskInfo(1);
						}  else {
							// Create path: the after-save dialog and the info view appear only if
							// setTask1 reports success; otherwise the editor stays open with an
							// error toast.
							boolean saveOK = setTask1(margValue, decrValue, timeUnitsIndex);
							if (saveOK) {
								showDialog(TASK1_AFTERSAVE_DIALOG);
								showTaskInfo(1);
								sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Create Task", "Task 1",1L);
							} else {
								Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1saveError, Toast.LENGTH_LONG).show();
								sendGASimpleExeption("OptionsTaskActivity:Task1OptBtnOk. не удалось содать цель", true);
							}							
						}

					}

				}
			}
	    });

		
		// Adapters are attached after the panels were rendered, which is fine because showTaskInfo
		// only reads the spinners' string arrays, not the spinners.
		String[] taskTimeUnits = getResources().getStringArray(R.array.taskTimeUnits);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_spinner_item, taskTimeUnits);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Task1OptSpn.setAdapter(adapter);
		
		// добавляем обработчик текстового поля
		Task1OptInput1.addTextChangedListener(new TextWatcher() {
				
		  public void afterTextChanged(Editable s) {
		  }
		  
		  public void beforeTextChanged(CharSequence s, int start,
			        int count, int after) {
				// cюда мы попадем перед изменением
		  }
		  
		  // Enables OK only while the text parses to a number above zero; "", "0", "-3" and "abc"
		  // all disable it. The OK handler checks the same rule again.
		  public void onTextChanged(CharSequence s, int start,
			        int before, int count) {			  							
				// cюда мы попадем уже в процессе изменения
				// обрабатываем изменения
				
				String margValueStr = Task1OptInput1.getText().toString();
				float margValue = 0;
				
				try {
					margValue = Float.parseFloat(margValueStr);
				} catch (NumberFormatException e) {

				}
				
				if (margValue > 0) {
					Task1OptBtnOk.setEnabled(true);
				} else {
					Task1OptBtnOk.setEnabled(false);
				}
				
		  }
		});


		String[] taskIntervalUnits = getResources().getStringArray(R.array.taskIntervalUnits);
		ArrayAdapter<String> intervalAdapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_spinner_item, taskIntervalUnits);
		intervalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Task2OptSpn.setAdapter(intervalAdapter);
		
		// добавляем обработчик текстового поля
		Task2OptInput1.addTextChangedListener(new TextWatcher() {
				
		  public void afterTextChanged(Editable s) {
		  }
		  
		  public void beforeTextChanged(CharSequence s, int start,
			        int count, int after) {
				// cюда мы попадем перед изменением
		  }
		  
		  // Same live check for the task 2 interval field, using float parsing to decide whether
		  // OK is enabled.
		  public void onTextChanged(CharSequence s, int start,
			        int before, int count) {			  							
				// cюда мы попадем уже в процессе изменения
				// обрабатываем изменения
				
				String margValueStr = Task2OptInput1.getText().toString();
				float margValue = 0;
				
				try {
					margValue = Float.parseFloat(margValueStr);
				} catch (NumberFormatException e) {
					
				}			
				
				if (margValue > 0) {
					Task2OptBtnOk.setEnabled(true);
				} else {
					Task2OptBtnOk.setEnabled(false);
				}
				
		  }
		});
		
		
		// Both hour spinners show the same list, picked by startWeekday, but each gets its own
		// adapter.
		String[] dayTimeUnits;
		if (startWeekday == 0) {
			dayTimeUnits = getResources().getStringArray(R.array.dayTimeUnitsUSA);
		} else {
			dayTimeUnits = getResources().getStringArray(R.array.dayTimeUnits);
		}
		
		ArrayAdapter<String> dayTimeUnitsAdapterHours = new ArrayAdapter<String>(this,
		        android.R.layout.simple_spinner_item, dayTimeUnits);
		dayTimeUnitsAdapterHours.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Task4Spn1.setAdapter(dayTimeUnitsAdapterHours);
		
		
		ArrayAdapter<String> dayTimeUnitsAdapterUnits = new ArrayAdapter<String>(this,
		        android.R.layout.simple_spinner_item, dayTimeUnits);
		dayTimeUnitsAdapterUnits.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Task4Spn2.setAdapter(dayTimeUnitsAdapterUnits);
		
		// Position 8 is the default end hour until showEditMode loads stored values; both spinners
		// start disabled because the checkbox starts unchecked.
		Task4Spn2.setSelection(8);
		
		Task4Spn1.setEnabled(false);
		Task4Spn2.setEnabled(false);
		
		chkTask4  = (CheckBox) findViewById(R.id.chkTask4);
		
		chkTask4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			  @Override
			  public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				  // Keeps the hour spinners usable only while task 4 is switched on.
				  if (isChecked) {
					  Task4Spn1.setEnabled(true);
					  Task4Spn2.setEnabled(true);
				  } else {
					  Task4Spn1.setEnabled(false);
					  Task4Spn2.setEnabled(false);
				  }
				  
			  }
			}); 
		
		
		/*Обработчики нажатий, task2*/
		
		
		Task2InfoBtnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(TASK2_DELETE_DIALOG);
			}
	    });


		Task2InfoBtnEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showEditMode(2);
				setTask2ContActive(false);
			}
	    });
		
		
		Task2OptBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (task2inEditMode) {
					showTaskInfo(2);
				} else {
					layTask2Opt.setVisibility(View.GONE);
				}				
			}
	    });

		
		Task2OptBtnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				/*Проверяем регистрацию галки в таске 4 и разницу во времени*/
				boolean t4Success = true;
				
				// Task 4 check first: with the window on, equal start and end positions, for
				// example 8 and 8, show the fail dialog and stop before anything of task 2 is
				// parsed or saved.
				if (chkTask4.isChecked()) {					
					int hours1Num = Task4Spn1.getSelectedItemPosition();
					int hours2Num = Task4Spn2.getSelectedItemPosition();			

					if (hours1Num == hours2Num) {
						t4Success = false;
						showDialog(TASK4_FAIL_DIALOG);
					}						
				}
				
				
				if (t4Success) {
					//сохраняем таск 2
					int intervalValue = 0;
					String intervalValueStr = Task2OptInput1.getText().toString();

					try {
						// The interval must be a whole number; a parse failure is logged and
						// reported and leaves 0, which skips saving.
						intervalValue = Integer.parseInt(intervalValueStr);
					} catch (NumberFormatException e) {
						Log.d("CIGA TEST", "OptionsTaskActivity. Task2OptBtnOk NumberFormatException:" + e.getMessage());
						sendGASimpleExeption("OptionsTaskActivity:Task2OptBtnOk. NumberFormatException:" + e, true);
					}
					if (intervalValue > 0) {
						String decrValueStr = Task2OptInput2.getText().toString();
						float decrValue = 0;
						try {
							decrValue = Float.parseFloat(decrValueStr);
						} catch (NumberFormatException e) {
						}									
						
						int timeUnitsIndex = Task2OptSpn.getSelectedItemPosition();
						CheckBox chkTask2Notic = (CheckBox) findViewById(R.id.chkTask2Notic);
						boolean usePopupNotic = chkTask2Notic.isChecked();
						// Edit path: three independent comparisons raise taskUpdated to 1 for
						// notification or task 4 changes and to 2 for the interval, decrement or
						// unit, and each change is written as soon as it is detected. For example,
						// only toggling notifications gives 1 and the t3editSuccess toast.
						if (timeUnitsIndex >= 0) {
							if (task2inEditMode) {
								String[] task2info = getTask2info(false);
	                            
								int intervalPrev = 0;
	                            int timeUnitsIndexPrev = 0;
	                            float decrementValuePrev = 0;
	                            
	                            int taskUpdated = 0; //0 - не было изменений, 1 - изменены только уведомления или таск 4, 2 - изменение параметров цели
	                            boolean usePopupNoticPrev = false;
	                            if (task2info[5] != null && task2info[5].equals("1")) {
	                            	usePopupNoticPrev = true;
	                            } else {
	                            	usePopupNoticPrev = false;
	                            }
	                            try {
	                            	intervalPrev = Integer.parseInt(task2info[1]);
	                            	timeUnitsIndexPrev = Integer.parseInt(task2info[3]);
	                            	decrementValuePrev = Float.parseFloat(task2info[2]);
	                            }  catch (NumberFormatException e) {}
	                             
	
	                            // The notification flag is written right away on its own, so it
	                            // can change even when nothing else does.
	                            if (usePopupNoticPrev != usePopupNotic) {
	                            	setTask2Notic(usePopupNotic);
	                            	taskUpdated = 1;
	                            }
	                            
								
								int[] task4info = getTask4info();
								int task4Status = chkTask4.isChecked() ? 1 : 0;
								
								// Task 4 is compared against the current checkbox and spinners
								// even when the window is off, so moving a disabled spinner still
								// counts as a change.
								if (task4info[0] != task4Status || task4info[1] != Task4Spn1.getSelectedItemPosition() || task4info[2] != Task4Spn2.getSelectedItemPosition()) {
							    	editTask4(chkTask4.isChecked(), Task4Spn1.getSelectedItemPosition(), Task4Spn2.getSelectedItemPosition());
									taskUpdated = 1;
								}
								
	                            // Changing any core parameter saves task 2 and clears its stored
	                            // progress, the same as a task 1 edit.
	                            if(intervalPrev != intervalValue || decrementValuePrev != decrValue || timeUnitsIndexPrev != timeUnitsIndex) {
	                            	editTask2(intervalValue, decrValue, timeUnitsIndex);
	                            	clearTaskStress(2);
	                            	taskUpdated = 2;
	                            }
								
	                            if (taskUpdated == 2) {
	                            	clearTaskStress(2);
									Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1editSuccess, Toast.LENGTH_LONG).show();
									sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Edit Task", "Task 2",1L);
								} else if (taskUpdated == 1) {
									Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t3editSuccess, Toast.LENGTH_LONG).show();
									sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Edit Task", "Task 2",1L);
								} else {
									//если ничего не степенно пишем ошибку мол "нечего сохранять"
									Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1editError, Toast.LENGTH_LONG).show();
								} 
																
								showTaskInfo(2);
							}  else {
								//сохраняем таск 2
							    boolean saveOK = setTask2(intervalValue, decrValue, timeUnitsIndex, usePopupNotic);
							    if (saveOK) {							    	
							    	//сохраняем таск 4 если сохранение таска 2 прошло успешно
							    	saveOK = setTask4(chkTask4.isChecked(), Task4Spn1.getSelectedItemPosition(), Task4Spn2.getSelectedItemPosition());
							    		
							    	if (saveOK) {
							    		showDialog(TASK2_AFTERSAVE_DIALOG);
							    		showTaskInfo(2);
							    		sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Create Task", "Task 2",1L);
							    	} else {
										Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1saveError, Toast.LENGTH_LONG).show();
										sendGASimpleExeption("OptionsTaskActivity:Task2OptBtnOk. не удалось содать цель", true);
									}																										
								} else {
									Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1saveError, Toast.LENGTH_LONG).show();
									sendGASimpleExeption("OptionsTaskActivity:Task2OptBtnOk. не удалось содать цель", true);
								}							
							}
	
						}
	
					}
					
				}
				

			}
	    });

		
		/*Обработчики нажатий, task3*/
		
		Task3InfoBtnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showDialog(TASK3_DELETE_DIALOG);
			}
	    });


		Task3InfoBtnEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showEditMode(3);
				setTask3ContActive(false);
				// The editor's button already holds a stored date, so OK starts enabled instead of
				// waiting for the picker.
				Task3OptBtnOk.setEnabled(true);
			}
	    });
		
		
		Task3OptBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (task3inEditMode) {
					showTaskInfo(3);
				} else {
					layTask3Opt.setVisibility(View.GONE);
				}				
			}
	    });

		
		Task3OptBtnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				
				String date = Task3DateBtn.getText().toString();
				
				//проверяем дату
				if (date.equals(getResources().getString(R.string.optTask_t3val)) || date.equals("")) {
					//проверки не прошли - показываем сообщение об ошибке и выходим из процедуры
					Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t3saveError, Toast.LENGTH_LONG).show();
					
				} else {
					
					//значит дата подходит
					CheckBox chkTask3Notic = (CheckBox) findViewById(R.id.chkTask3Notic);
					//сохраняем дату
					String dateFormat = "";
					if (startWeekday == 0) {
						dateFormat = getResources().getString(R.string.datetimeFormatUSA);
					} else {
						dateFormat = getResources().getString(R.string.datetimeFormat);
					}
					// The text is parsed back with the same startWeekday format that produced it;
					// a result of zero or below is treated as unparseable and reported.
					int timestamp = getTimestampFromDatetime(date, dateFormat);
					
					if (timestamp > 0) {
						if (task3inEditMode) {
							int[] task3info = getTask3info();
							
							boolean usePopupNotic = chkTask3Notic.isChecked();
							int task3UsePopNotic = 0;
							if (usePopupNotic) {
								task3UsePopNotic = 1;
							}
                            
                            // Both the timestamp and the notification flag, as 0 or 1, must match
                            // the stored ones for the "nothing changed" toast; either difference
                            // saves through editTask3.
                            if(task3info[0] == timestamp && task3info[3] == task3UsePopNotic) {
                            	//ничего не изменено
                            	Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1editError, Toast.LENGTH_LONG).show();
                            } else {
                            	//теперь нужно изменить
                            	
                            	editTask3(timestamp, chkTask3Notic.isChecked());
                            	Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t3editSuccess, Toast.LENGTH_SHORT).show();
								sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Edit Task", "Task 3",1L);
                            }
                            						
							showTaskInfo(3);
						}  else {				
	
						    // Create path mirrors task 1: the after-save dialog and the info view
						    // appear only when setTask3 reports success.
						    boolean saveOK = setTask3(timestamp, chkTask3Notic.isChecked());
						    if (saveOK) {
						    	showDialog(TASK3_AFTERSAVE_DIALOG);
								showTaskInfo(3);		
								sendGAEvent(GA_SCREEN_LABEL, "Task Options", "Create Task", "Task 3",1L);
							} else {
								Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t1saveError, Toast.LENGTH_LONG).show();
							}															
						}
					} else {						
						Toast.makeText(OptionsTaskActivity.this, R.string.optTask_t3saveError, Toast.LENGTH_LONG).show();
						sendGASimpleExeption("OptionsTaskActivity:Task3OptBtnOk. не удалось содать цель", true);
					}															
				}
				

			}
	    });
		
		Task3DateBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the date picker seeded with the button's current date. The text goes
				// through SQL format into an int array for the "in_date" extra, and "limit_flag" 1
				// is passed along; the result returns under request code 6.
				Intent intent = new Intent(OptionsTaskActivity.this, DatetimeActivity.class);
				String dateFormat = "";
				String date;
				if (startWeekday == 0) {
					dateFormat = getResources().getString(R.string.datetimeFormatUSA);
				} else {
					dateFormat = getResources().getString(R.string.datetimeFormat);
				}
				
				date = Task3DateBtn.getText().toString();
				String task3DateSQL = getDatetimeInSQLFormat(date, dateFormat);
				
				int[] intArray = getDatetimeFromStringToArrayInt(task3DateSQL);
				intent.putExtra("in_date", intArray);
				intent.putExtra("limit_flag", 1);
				startActivityForResult(intent, 6);			
			}
		});
		
		TextView imgTask1Help = (TextView) findViewById(R.id.imgTask1Help);
		// Each help label opens HelperActivity at its own page through the "targetPage" extra.
		imgTask1Help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(OptionsTaskActivity.this, HelperActivity.class);
				i.putExtra("targetPage", HELP_TASK1_PAGENUMBER);
				startActivity(i);
			}
	    });
		
		TextView imgTask2Help = (TextView) findViewById(R.id.imgTask2Help);
		imgTask2Help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(OptionsTaskActivity.this, HelperActivity.class);
				i.putExtra("targetPage", HELP_TASK2_PAGENUMBER);
				startActivity(i);
			}
	    });
		
		TextView imgTask3Help = (TextView) findViewById(R.id.imgTask3Help);
		imgTask3Help.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(OptionsTaskActivity.this, HelperActivity.class);
				i.putExtra("targetPage", HELP_TASK3_PAGENUMBER);
				startActivity(i);
			}
	    });
		
		TextView imgTaskOptLblHelp = (TextView) findViewById(R.id.imgTaskOptLblHelp);
		imgTaskOptLblHelp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent i = new Intent(OptionsTaskActivity.this, HelperActivity.class);
				i.putExtra("targetPage", HELP_TASKLBL_PAGENUMBER);
				startActivity(i);
			}
	    });
		// "&cd" is the screen-name field of the shared analytics tracker, so later hits are tagged
		// with this tab's label.
		BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
	}
	


	@SuppressLint("InflateParams") @Override
	protected Dialog onCreateDialog(int id) {
		// Builds the dialog for each id from the same two inflated layouts; after-save dialogs
		// show text only, and delete dialogs wire the listener fields that do the removal.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    View dlgHead = null;
	    View dlgCntnt = null;
	    TextView dlgTxt;
	    String dlgTxtText;
	    String taskCondition;
	    
	    if (id == TASK1_AFTERSAVE_DIALOG) {
	    	dlgHead = getLayoutInflater().inflate(R.layout.dialog_task_aftersave_header, null);
			dlgCntnt = getLayoutInflater().inflate(R.layout.dialog_content, null);
			dlgTxt = (TextView) dlgCntnt.findViewById(R.id.textView1);
			dlgTxtText = getResources().getString(R.string.optTask_afterSaveTxt);
			taskCondition = getResources().getString(R.string.infoline_task1a) + "\",\n\"" + getResources().getString(R.string.infoline_task1b);
			dlgTxt.setText(String.format(dlgTxtText, getResources().getString(R.string.optTask_t1Lbl), "\"" + taskCondition + "\""));
			builder.setView(dlgCntnt);
			builder.setCustomTitle(dlgHead);
			builder.setPositiveButton(android.R.string.ok, null);
			return builder.create();
        } else if (id == TASK1_DELETE_DIALOG) {
        	dlgHead = getLayoutInflater().inflate(R.layout.dialog_task_delete_header, null);
			dlgCntnt = getLayoutInflater().inflate(R.layout.dialog_content, null);
			dlgTxt = (TextView) dlgCntnt.findViewById(R.id.textView1);
			dlgTxt.setText(R.string.optTask_taskDeleteTxt);
			builder.setView(dlgCntnt);
			builder.setCustomTitle(dlgHead);
			builder.setPositiveButton(android.R.string.yes, dialogDeleteTask1ClickListener);
			builder.setNegativeButton(android.R.string.cancel, dialogDeleteTask1CancelListener);
			return builder.create();   
        } else if (id == TASK2_DELETE_DIALOG) {
        	dlgHead = getLayoutInflater().inflate(R.layout.dialog_task_delete_header, null);
			dlgCntnt = getLayoutInflater().inflate(R.layout.dialog_content, null);
			dlgTxt = (TextView) dlgCntnt.findViewById(R.id.textView1);
			dlgTxt.setText(R.string.optTask_taskDeleteTxt);
			builder.setView(dlgCntnt);
			builder.setCustomTitle(dlgHead);
			builder.setPositiveButton(android.R.string.yes, dialogDeleteTask2ClickListener);
			builder.setNegativeButton(android.R.string.cancel, dialogDeleteTask2CancelListener);
			return builder.create();   
        }  else if (id == TASK2_AFTERSAVE_DIALOG) {
	    	dlgHead = getLayoutInflater().inflate(R.layout.dialog_task_aftersave_header, null);
			dlgCntnt = getLayoutInflater().inflate(R.layout.dialog_content, null);
			dlgTxt = (TextView) dlgCntnt.findViewById(R.id.textView1);
			dlgTxtText = getResources().getString(R.string.optTask_afterSaveTxt);
			taskCondition = getResources().getString(R.string.infoline_task2a) + "\",\n\"" + getResources().getString(R.string.infoline_task2b);
			dlgTxt.setText(String.format(dlgTxtText, getResources().getString(R.string.optTask_t2Lbl), "\"" + taskCondition + "\""));
			builder.setView(dlgCntnt);
			builder.setCustomTitle(dlgHead);
			builder.setPositiveButton(android.R.string.ok, null);
			return builder.create();
        } else if (id == TASK3_DELETE_DIALOG) {
        	dlgHead = getLayoutInflater().inflate(R.layout.dialog_task_delete_header, null);
			dlgCntnt = getLayoutInflater().inflate(R.layout.dialog_content, null);
			dlgTxt = (TextView) dlgCntnt.findViewById(R.id.textView1);
			dlgTxt.setText(R.string.optTask_taskDeleteTxt);
			builder.setView(dlgCntnt);
			builder.setCustomTitle(dlgHead);
			builder.setPositiveButton(android.R.string.yes, dialogDeleteTask3ClickListener);
			builder.setNegativeButton(android.R.string.cancel, dialogDeleteTask3CancelListener);
			return builder.create();   
        }  else if (id == TASK3_AFTERSAVE_DIALOG) {
	    	dlgHead = getLayoutInflater().inflate(R.layout.dialog_task_aftersave_header, null);
			dlgCntnt = getLayoutInflater().inflate(R.layout.dialog_content, null);
			dlgTxt = (TextView) dlgCntnt.findViewById(R.id.textView1);
			dlgTxtText = getResources().getString(R.string.optTask_afterSaveTxt);
			taskCondition = getResources().getString(R.string.infoline_task3);
			dlgTxt.setText(String.format(dlgTxtText, getResources().getString(R.string.optTask_t3Lbl), "\"" + taskCondition + "\""));
			builder.setView(dlgCntnt);
			builder.setCustomTitle(dlgHead);
			builder.setPositiveButton(android.R.string.ok, null);
			return builder.create();
        } else if (id == TASK4_FAIL_DIALOG) {
	    	dlgHead = getLayoutInflater().inflate(R.layout.dialog_task_faildata_header, null);
			dlgCntnt = getLayoutInflater().inflate(R.layout.dialog_content, null);
			dlgTxt = (TextView) dlgCntnt.findViewById(R.id.textView1);
			
			dlgTxt.setText(R.string.optTask_t2t4FailMsg);
			builder.setView(dlgCntnt);
			builder.setCustomTitle(dlgHead);
			builder.setPositiveButton(android.R.string.ok, null);
			return builder.create();
        } else {
	    	// Unknown ids go to the framework default instead of building a dialog here.
	    	return super.onCreateDialog(id);
	    }
	}
	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    // Every key written here is read back in onCreate; task 2 has no editable key because it
	    // keeps no such flag.
	    super.onSaveInstanceState(outState);
	    outState.putBoolean("task1inEditMode", task1inEditMode);
	    outState.putBoolean("task2inEditMode", task2inEditMode);
	    outState.putBoolean("task3inEditMode", task3inEditMode);
	    
		// isShown is true only when the view and all its ancestors are visible, so an editor
		// inside a hidden container, as in no-smoke mode, is saved as closed.
		if (layTask1Opt.isShown()) {
			outState.putBoolean("editorOpened", true);
		} else {
			outState.putBoolean("editorOpened", false);
		}
		
		if (layTask2Opt.isShown()) {
			outState.putBoolean("editor2Opened", true);
		} else {
			outState.putBoolean("editor2Opened", false);
		}
		
		
		if (layTask3Opt.isShown()) {
			outState.putBoolean("editor3Opened", true);
		} else {
			outState.putBoolean("editor3Opened", false);
		}
		
	    outState.putBoolean("task1contActive", task1contActive);
	    outState.putBoolean("editable", editable);
	    
	    outState.putBoolean("task2contActive", task2contActive);
	    
	    outState.putBoolean("task3contActive", task3contActive);
	    outState.putBoolean("editable3", editable3);
	}
	

}
