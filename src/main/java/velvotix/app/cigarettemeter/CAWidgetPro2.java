/*
 * Runs a home-screen widget for logging cigarettes. Button taps come back as broadcasts to
 * onReceive, which records a quick smoke or starts, stops or cancels a timer shown on the widget.
 * updateWidget rebuilds the whole view: it wires the click intents, and getData picks which panels
 * show from DataHelper's mode and task state, records the limit in taskLimit and supplies five
 * info lines. The timer state lives in static fields shared by every instance and call, and a
 * Handler reposts updateTimerState each second. onEnabled schedules a repeating alarm to
 * CAWPro2AlarmReceiver, and onDisabled cancels it with an equal PendingIntent.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

/**
 * Silences lint's new-API check for the whole class, which covers calls here such as
 * partiallyUpdateAppWidget.
 */
@SuppressLint("NewApi")
public class CAWidgetPro2 extends AppWidgetProvider {
	
	/**
	 * Each button's broadcast carries one of these actions, and onReceive dispatches on it, so a
	 * value here must match in both places.
	 */
	private static final String ACTION_SMOKE = "ca_pro2.smoke";
	private static final String ACTION_STARTTIMER = "ca_pro2.timer.start";
	private static final String ACTION_CANCELTIMER = "ca_pro2.timer.cancel";
	private static final String ACTION_STOPTIMER = "ca_pro2.timer.stop";
	/**
	 * Thirty seconds in milliseconds: the repeat interval of the alarm set in onEnabled.
	 */
	public static final int WIDGET_UPDATE_PERIOD = 30000;
	/**
	 * One hour in seconds; updateTimerState ends the timer once smokeTime passes it.
	 */
	private static final int TIMER_LIMIT_SEC = 3600;
	/**
	 * Values of taskLimit. TASK_STOP and TASK_LIMIT1 are also the codes that getTask1State's
	 * result is compared with, and 0 means no limit applies.
	 */
	private static final int TASK_LIMIT1 = 1;
	private static final int TASK_LIMIT2 = 3;
	private static final int TASK_STOP = 2;	
	/**
	 * True from a timer start until stop, cancel, no-smoke mode or the hour limit; while it is
	 * true, the limit branches of getData leave the panels as they are.
	 */
	private static boolean timerActive = false;
	/**
	 * Elapsed seconds of the running timer, recomputed on each tick from startSmokeTime.
	 */
	private static int smokeTime = 0;
	/**
	 * Epoch seconds at which the current timer started.
	 */
	private static long startSmokeTime;
	/**
	 * Created on the first timer start and reused afterwards.
	 */
	private static Handler handler;
	/**
	 * Saved by onUpdate, onEnabled and a timer start, because the static Runnable has no context
	 * of its own.
	 */
	private static Context ctx;
	/**
	 * Replaced by a new DataHelper in getData, setData and setTimeData.
	 */
	private static DataHelper dHelper;
	/**
	 * Written by getData and read by setData to decide whether task 1 stress is recorded.
	 */
	private static int taskLimit = 0;	
	
	/**
	 * Returns five rows of label, value and extra text, defaulting to empty strings. As side
	 * effects it sets panel visibility on updateView and sets taskLimit, so callers rely on both.
	 */
	private static String[][] getData(Context ctx, RemoteViews updateView) {
		String[][] ePanelInfo = {{"","",""},{"","",""},{"","",""},{"","",""},{"","",""}};
		dHelper = new DataHelper(ctx);
		
		updateView.setViewVisibility(R.id.widgetPro_please, View.GONE);
		
		// A pro status of 0 shows the upgrade notice; any other value hides it, and the data is
		// filled either way.
		if (dHelper.getProversionStatus() == 0) {
			updateView.setViewVisibility(R.id.widgetProNeed, View.VISIBLE);
		} else {
			updateView.setViewVisibility(R.id.widgetProNeed, View.GONE);
		}
		if (!dHelper.getNoSmokeMode()) {
			updateView.setViewVisibility(R.id.txtImNotSmoke, View.GONE);
			// A completed task 3 counts as TASK_STOP whatever task 1 reports.
			if (dHelper.isTask3Complete()) {
				if (!timerActive) {
					updateView.setViewVisibility(R.id.laySmokePanel_right, View.GONE);
					updateView.setViewVisibility(R.id.laySmokePanel_left, View.GONE);
					updateView.setViewVisibility(R.id.txtStopSmokeInfo, View.GONE);
					updateView.setViewVisibility(R.id.txtTimeToLive, View.VISIBLE);
					updateView.setViewVisibility(R.id.txtImNotSmoke, View.GONE);
					updateView.setViewVisibility(R.id.layStatePanel, View.VISIBLE);
				}
				taskLimit=TASK_STOP;
			} else {
				// Today's count is what getTask1State judges the task 1 state from.
				int todayCount = dHelper.getCCount(DataHelper.PERIOD_TODAY);
				int t1 = dHelper.getTask1State(todayCount);
				if (t1 == TASK_STOP) {
					if (!timerActive) {
						updateView.setViewVisibility(R.id.laySmokePanel_right, View.GONE);
						updateView.setViewVisibility(R.id.laySmokePanel_left, View.GONE);
						updateView.setViewVisibility(R.id.txtStopSmokeInfo, View.GONE);
						updateView.setViewVisibility(R.id.txtTimeToLive, View.VISIBLE);
						updateView.setViewVisibility(R.id.txtImNotSmoke, View.GONE);
						updateView.setViewVisibility(R.id.layStatePanel, View.VISIBLE);
					}
					taskLimit=TASK_STOP;
				} else if (t1 == TASK_LIMIT1) {
					if (!timerActive) {
						updateView.setViewVisibility(R.id.laySmokePanel_right, View.VISIBLE);
						updateView.setViewVisibility(R.id.laySmokePanel_left, View.VISIBLE);
						updateView.setTextViewText(R.id.txtStopSmokeInfo, "");
						updateView.setViewVisibility(R.id.txtStopSmokeInfo, View.VISIBLE);
						updateView.setViewVisibility(R.id.txtTimeToLive, View.GONE);
						updateView.setViewVisibility(R.id.txtImNotSmoke, View.GONE);
						updateView.setViewVisibility(R.id.layStatePanel, View.VISIBLE);
					}
					taskLimit=TASK_LIMIT1;
				} else {
					// Element 4 of getTask2info(true) is read as a number. For example, "15" gives
					// 15 and the TASK_LIMIT2 branch, while "0" or a non-number gives 0 and
					// taskLimit 0; null takes the default branch.
					final String time = dHelper.getTask2info(true)[4];
					if (time != null) {
						int task2Time = 0;
						try {
							// A non-numeric value leaves task2Time at 0, which takes the branch
							// that sets taskLimit to 0.
							task2Time = Integer.parseInt(time);
						} catch (NumberFormatException e) {}
						if (task2Time > 0) {
							if (!timerActive) {
								updateView.setViewVisibility(R.id.laySmokePanel_right, View.VISIBLE);
								updateView.setViewVisibility(R.id.laySmokePanel_left, View.VISIBLE);
								updateView.setTextViewText(R.id.txtStopSmokeInfo, dHelper.getFloorTime(task2Time));
								updateView.setViewVisibility(R.id.txtStopSmokeInfo, View.VISIBLE);
								updateView.setViewVisibility(R.id.txtTimeToLive, View.GONE);
								updateView.setViewVisibility(R.id.txtImNotSmoke, View.GONE);	
								updateView.setViewVisibility(R.id.layStatePanel, View.VISIBLE);
							}
							taskLimit=TASK_LIMIT2;
						} else {
							// Unlike the limit branches, these visibilities are set whether or not
							// the timer runs, and the state panel is hidden.
							taskLimit = 0;
							updateView.setViewVisibility(R.id.laySmokePanel_right, View.VISIBLE);
							updateView.setViewVisibility(R.id.laySmokePanel_left, View.VISIBLE);
							updateView.setViewVisibility(R.id.txtStopSmokeInfo, View.GONE);
							updateView.setViewVisibility(R.id.txtTimeToLive, View.GONE);
							updateView.setViewVisibility(R.id.txtImNotSmoke, View.GONE);	
							updateView.setViewVisibility(R.id.layStatePanel, View.GONE);
						}
					} else { // default
						updateView.setViewVisibility(R.id.laySmokePanel_right, View.VISIBLE);
						updateView.setViewVisibility(R.id.laySmokePanel_left, View.VISIBLE);
						updateView.setViewVisibility(R.id.txtStopSmokeInfo, View.GONE);
						updateView.setViewVisibility(R.id.txtTimeToLive, View.GONE);
						updateView.setViewVisibility(R.id.txtImNotSmoke, View.GONE);
						updateView.setViewVisibility(R.id.layStatePanel, View.GONE);
						// Buttons go back to the idle set only when no timer is running, so a
						// refresh keeps the stop and cancel buttons of a live timer.
						if (!timerActive) {
							updateView.setViewVisibility(R.id.btnStartSmoke, View.VISIBLE);
							updateView.setViewVisibility(R.id.btnStopSmoke, View.GONE);
							updateView.setViewVisibility(R.id.btnQuickSmoke, View.VISIBLE);
							updateView.setViewVisibility(R.id.btnCancelSmoke, View.GONE);
							updateView.setViewVisibility(R.id.txtSmokeTime, View.GONE);
						}
						taskLimit=0;
					}					
				}
				
			}	
			// getInterfaceData(n) fills row n-1, for n from 1 to 5.
			ePanelInfo[0] = dHelper.getInterfaceData(1);
			ePanelInfo[1] = dHelper.getInterfaceData(2);
			ePanelInfo[2] = dHelper.getInterfaceData(3);
			ePanelInfo[3] = dHelper.getInterfaceData(4);
			ePanelInfo[4] = dHelper.getInterfaceData(5);
		} else {
			// No-smoke mode clears the timer flags, so the next tick does not repost. The rows
			// come from getNoSmokeInfo, and taskLimit keeps its previous value.
			stopTimerState();
			ePanelInfo = dHelper.getNoSmokeInfo();
			updateView.setViewVisibility(R.id.laySmokePanel_right, View.GONE);
			updateView.setViewVisibility(R.id.laySmokePanel_left, View.GONE);
			updateView.setViewVisibility(R.id.txtStopSmokeInfo, View.GONE);
			updateView.setViewVisibility(R.id.txtTimeToLive, View.GONE);
			updateView.setViewVisibility(R.id.txtImNotSmoke, View.VISIBLE);
			updateView.setViewVisibility(R.id.layStatePanel, View.VISIBLE);
		}
		
		return ePanelInfo;
	}
	/**
	 * Records one smoke. The RemoteViews passed to getData is never applied; only the taskLimit it
	 * sets is used.
	 */
	private static void setData(Context ctx) {
		// A fresh check sets taskLimit for setTask1Stress below, whatever the last render left.
		getData(ctx, new RemoteViews(ctx.getPackageName(), R.layout.widget_pro2));
		dHelper = new DataHelper(ctx);
		// Read before setSRecord writes the new record, so it reflects the state before this
		// smoke.
		int[] task2state = dHelper.getTask2State();
		long smokeRow = dHelper.setSRecord();
		
		if (taskLimit == TASK_LIMIT1) {
			dHelper.setTask1Stress();
		}
		// A negative row from setSRecord, or no task 2 state, skips task 2 stress; otherwise
		// element 1 of the state goes with the new row.
		if ((smokeRow >= 0) && (task2state != null)) {
			dHelper.setTask2Stress(task2state[1], smokeRow);
		}
		Toast.makeText(ctx, R.string.msgSmokeComplete, Toast.LENGTH_SHORT).show();
	}
	/**
	 * Saves smokeTime through setSmokeTime and shows whether it succeeded. It must run before
	 * stopTimerState, which zeroes smokeTime.
	 */
	private static void setTimeData(Context ctx) {
		dHelper = new DataHelper(ctx);
		if (dHelper.setSmokeTime(smokeTime)) {
			Toast.makeText(ctx, R.string.msgTimeComplete, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(ctx, R.string.msgTimeUnComplete, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Because updateAppWidget replaces the whole remote view, every click intent is wired again on
	 * each call.
	 */
	static void updateWidget(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) {
		
		RemoteViews updateView = new RemoteViews(ctx.getPackageName(), R.layout.widget_pro2);
		
		Intent menuIntent = new Intent(ctx, MainActivity.class);
		menuIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		// Tapping the background opens MainActivity with the configure action.
		PendingIntent menuPIntent = PendingIntent.getActivity(ctx, 1, menuIntent, 0);
		updateView.setOnClickPendingIntent(R.id.widgetLayParent, menuPIntent);
		
		Intent smoke = new Intent(ctx, CAWidgetPro2.class);
		smoke.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		smoke.setAction(CAWidgetPro2.ACTION_SMOKE);
		// The request code is the widget id, and the four broadcasts differ by action, so each
		// button gets its own PendingIntent; the extra tells onReceive which widget was tapped.
		PendingIntent pendingintentSmoke = PendingIntent.getBroadcast(ctx, appWidgetId, smoke, 0);
		updateView.setOnClickPendingIntent(R.id.btnQuickSmoke, pendingintentSmoke);
		
		Intent startTimer = new Intent(ctx, CAWidgetPro2.class);
		startTimer.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		startTimer.setAction(CAWidgetPro2.ACTION_STARTTIMER);
		PendingIntent pendingintentTimerStart = PendingIntent.getBroadcast(ctx, appWidgetId, startTimer, 0);
		updateView.setOnClickPendingIntent(R.id.btnStartSmoke, pendingintentTimerStart);
		
		Intent stopTimer = new Intent(ctx, CAWidgetPro2.class);
		stopTimer.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		stopTimer.setAction(CAWidgetPro2.ACTION_STOPTIMER);
		PendingIntent pendingintentTimerStop = PendingIntent.getBroadcast(ctx, appWidgetId, stopTimer, 0);
		updateView.setOnClickPendingIntent(R.id.btnStopSmoke, pendingintentTimerStop);
		
		Intent cancelTimer = new Intent(ctx, CAWidgetPro2.class);
		cancelTimer.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		cancelTimer.setAction(CAWidgetPro2.ACTION_CANCELTIMER);
		PendingIntent pendingintentTimerCancel = PendingIntent.getBroadcast(ctx, appWidgetId, cancelTimer, 0);
		updateView.setOnClickPendingIntent(R.id.btnCancelSmoke, pendingintentTimerCancel);		
		
		// Called after the intents are set; it changes visibilities on this same updateView before
		// the text is filled in.
		String[][] widgetData = getData(ctx, updateView);
		
		// Columns 0, 1 and 2 of each row go to the label, Val and Val_dop views of that line.
		updateView.setTextViewText(R.id.txtMaininfoLine1, widgetData[0][0]);
		updateView.setTextViewText(R.id.txtMaininfoLine1Val, widgetData[0][1]);
		updateView.setTextViewText(R.id.txtMaininfoLine1Val_dop, widgetData[0][2]);
		updateView.setTextViewText(R.id.txtMaininfoLine2, widgetData[1][0]);
		updateView.setTextViewText(R.id.txtMaininfoLine2Val, widgetData[1][1]);
		updateView.setTextViewText(R.id.txtMaininfoLine2Val_dop, widgetData[1][2]);
		updateView.setTextViewText(R.id.txtMaininfoLine3, widgetData[2][0]);
		updateView.setTextViewText(R.id.txtMaininfoLine3Val, widgetData[2][1]);
		updateView.setTextViewText(R.id.txtMaininfoLine3Val_dop, widgetData[2][2]);
		updateView.setTextViewText(R.id.txtMaininfoLine4, widgetData[3][0]);
		updateView.setTextViewText(R.id.txtMaininfoLine4Val, widgetData[3][1]);
		updateView.setTextViewText(R.id.txtMaininfoLine4Val_dop, widgetData[3][2]);
		updateView.setTextViewText(R.id.txtMaininfoLine5, widgetData[4][0]);
		updateView.setTextViewText(R.id.txtMaininfoLine5Val, widgetData[4][1]);
		updateView.setTextViewText(R.id.txtMaininfoLine5Val_dop, widgetData[4][2]);

		appWidgetManager.updateAppWidget(appWidgetId, updateView);
	}

	/**
	 * Switches one widget to the running-timer controls with the counter at zero. It is called
	 * right after a timer start.
	 */
	static void updateState1(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) {
		
		RemoteViews updateView = new RemoteViews(ctx.getPackageName(), R.layout.widget_pro2);
		
		// A partial update: only these controls change, and the click intents and info lines of
		// the last full update stay.
		updateView.setTextViewText(R.id.txtSmokeTime, BaseActivity.formatedTime(0));
		updateView.setViewVisibility(R.id.btnStartSmoke, View.GONE);
		updateView.setViewVisibility(R.id.btnStopSmoke, View.VISIBLE);
		updateView.setViewVisibility(R.id.btnQuickSmoke, View.GONE);
		updateView.setViewVisibility(R.id.btnCancelSmoke, View.VISIBLE);
		updateView.setViewVisibility(R.id.txtSmokeTime, View.VISIBLE);
		updateView.setViewVisibility(R.id.layStatePanel, View.GONE);

		appWidgetManager.partiallyUpdateAppWidget(appWidgetId, updateView);
	}

	/**
	 * Restores the idle buttons. Both callers follow it with updateWidget, which rebuilds the
	 * whole view.
	 */
	static void updateState2(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) {
		
		RemoteViews updateView = new RemoteViews(ctx.getPackageName(), R.layout.widget_pro2);
		
		updateView.setViewVisibility(R.id.btnStartSmoke, View.VISIBLE);
		updateView.setViewVisibility(R.id.btnStopSmoke, View.GONE);
		updateView.setViewVisibility(R.id.btnQuickSmoke, View.VISIBLE);
		updateView.setViewVisibility(R.id.btnCancelSmoke, View.GONE);
		updateView.setViewVisibility(R.id.txtSmokeTime, View.GONE);

		appWidgetManager.updateAppWidget(appWidgetId, updateView);
	}
	
	@Override
	public void onUpdate(Context ctx, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(ctx, appWidgetManager, appWidgetIds);
		CAWidgetPro2.ctx = ctx;
		// обновляем каждый экземпляр
		for (int appWidgetId : appWidgetIds) {
			updateWidget(ctx, appWidgetManager, appWidgetId);
		}
	}

	@Override
	public void onEnabled(Context ctx) {
		super.onEnabled(ctx);
		// устанавливаем срабатывание AlarmManager`а через WIDGET_UPDATE_PERIOD
		CAWidgetPro2.ctx = ctx;
		// The first alarm fires 300 ms after enabling, then every WIDGET_UPDATE_PERIOD, and it can
		// wake the device. onDisabled rebuilds the same intent with request code 1 so that cancel
		// matches it.
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		Intent updateIntent = new Intent(ctx, CAWPro2AlarmReceiver.class);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 1, updateIntent, 0);
		alarmManager.setRepeating(
				AlarmManager.RTC_WAKEUP, 
				System.currentTimeMillis()+300, 
				WIDGET_UPDATE_PERIOD, 
				alarmIntent
				);
	}

	@Override
	public void onDisabled(Context ctx) {
		super.onDisabled(ctx);
		// останавливаем все обновления
		if (handler != null) {
			// Drops any pending tick; no further repost happens once no callback is queued.
			handler.removeCallbacks(updateTimerState);
		}
		Intent updateIntent = new Intent(ctx, CAWPro2AlarmReceiver.class);
		PendingIntent pIntent = PendingIntent.getBroadcast(ctx, 1, updateIntent, 0);
		AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// Matches the alarm because the intent target and request code equal those used in
		// onEnabled.
		alarmManager.cancel(pIntent);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		// Removes the pending tick when any instance is deleted, even though the one Runnable
		// serves all instances.
		if (handler != null) {
			handler.removeCallbacks(updateTimerState);
		}
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		// The base class dispatches the standard widget broadcasts to onUpdate, onEnabled and the
		// others; the custom actions are handled below.
		super.onReceive(ctx, intent);

		// In each branch a missing extra or widget id leaves INVALID_APPWIDGET_ID, and the tap is
		// ignored.
		if (intent.getAction().equals(ACTION_STARTTIMER)) {
			int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
			Bundle extras = intent.getExtras();
			if (extras != null) {
				appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
						AppWidgetManager.INVALID_APPWIDGET_ID);
			}
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				// A timer start also logs a smoke, because it calls setData.
				timerActive = true;
				setData(ctx);
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
				updateState1(ctx, appWidgetManager, appWidgetId);				
				// Stamped after the record is written and the controls switch, in seconds, to
				// match the tick's arithmetic.
				startSmokeTime = System.currentTimeMillis() / 1000;
				CAWidgetPro2.ctx = ctx;
				// new Handler() binds to the looper of the thread running onReceive; one handler
				// serves every start, so a removal finds a tick posted by an earlier start. The
				// first tick comes one second later.
				if (handler == null) handler = new Handler();
				handler.postDelayed(updateTimerState, 1000);
			}
			
		} else {
			if (intent.getAction().equals(ACTION_CANCELTIMER)) {
				int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
				Bundle extras = intent.getExtras();
				if (extras != null) {
					appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
							AppWidgetManager.INVALID_APPWIDGET_ID);
				}
				if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
					// Cancel clears the timer without saving smokeTime.
					stopTimerState();
					Toast.makeText(ctx, R.string.msgTimeUnComplete, Toast.LENGTH_SHORT).show();
					AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
					// The idle buttons first, then a full rebuild that restores the intents and
					// info lines.
					updateState2(ctx, appWidgetManager, appWidgetId);
					updateWidget(ctx, appWidgetManager, appWidgetId);
				}
				
			} else {
				if (intent.getAction().equals(ACTION_STOPTIMER)) {
					int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
					Bundle extras = intent.getExtras();
					if (extras != null) {
						appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
								AppWidgetManager.INVALID_APPWIDGET_ID);
					}
					if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
						// The save comes before stopTimerState, so the elapsed seconds are still
						// set when they are stored.
						setTimeData(ctx);
						stopTimerState();
						AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
						updateState2(ctx, appWidgetManager, appWidgetId);
						updateWidget(ctx, appWidgetManager, appWidgetId);
					}
					
				} else {
					// Unlike the other actions this one is matched ignoring case; a quick smoke
					// records and refreshes without the timer.
					if (intent.getAction().equalsIgnoreCase(ACTION_SMOKE)) {
						int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
						Bundle extras = intent.getExtras();
						if (extras != null) {
							appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
									AppWidgetManager.INVALID_APPWIDGET_ID);
						}
						if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
							setData(ctx);
							AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
							updateWidget(ctx, appWidgetManager, appWidgetId);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only clears the flags. The pending tick runs once more, sees timerActive false and does not
	 * repost, so the loop ends within about a second.
	 */
	private static void stopTimerState() {
		timerActive = false;
		smokeTime = 0;
	}
	
	/**
	 * Per-second tick while the timer runs: refreshes the counter on all instances and reposts
	 * itself. Static, so that any instance of the provider removes the one that is posted.
	 */
	static Runnable updateTimerState = new Runnable() {
		@Override
		public void run() {
			// When the timer is off nothing is reposted, which ends the loop.
			if (timerActive) {
				AppWidgetManager m = AppWidgetManager.getInstance(ctx);
				ComponentName w = new ComponentName(ctx, CAWidgetPro2.class);
				
				// The increment is then corrected from the wall clock. For example, with a start
				// at 1000 s and a tick at 1003 s after a delay, the count becomes 2 and is reset
				// to 3, so late ticks don't make the counter drift.
				smokeTime++;
				long unixTime = System.currentTimeMillis() / 1000L;
				if ((unixTime-startSmokeTime)!=smokeTime) {
					smokeTime = (int)(unixTime-startSmokeTime);
				}
				RemoteViews updateView = new RemoteViews(ctx.getPackageName(),
						R.layout.widget_pro2);
				
				// formatedTime turns the elapsed seconds into the counter text.
				updateView.setTextViewText(R.id.txtSmokeTime, BaseActivity.formatedTime(smokeTime));
				
				// Past one hour the timer flags are cleared and the idle buttons come back; the
				// tick reposted below then finds the timer stopped and ends.
				if (smokeTime > TIMER_LIMIT_SEC) {
					// First reached at 3601 seconds, because the test is strict: a count of
					// exactly 3600 still runs.
					stopTimerState();
					updateView.setViewVisibility(R.id.btnStartSmoke, View.VISIBLE);
					updateView.setViewVisibility(R.id.btnStopSmoke, View.GONE);
					updateView.setViewVisibility(R.id.btnQuickSmoke, View.VISIBLE);
					updateView.setViewVisibility(R.id.btnCancelSmoke, View.GONE);
					updateView.setViewVisibility(R.id.txtSmokeTime, View.GONE);
				}
				// The counter goes to every instance of this provider, not only the one whose button
				// started the timer, as a partial update that keeps their intents and info lines.
				m.partiallyUpdateAppWidget(m.getAppWidgetIds(w), updateView);
				// Removing before posting leaves at most one queued tick of this Runnable, even if
				// a second start had posted another.
				if (CAWidgetPro2.handler != null) {
					CAWidgetPro2.handler.removeCallbacks(this);
					CAWidgetPro2.handler.postDelayed(this, 1000);
				}
			}
		}
	};
}
