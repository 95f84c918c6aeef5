/*
 * Tests the three smoking tasks and the pause hours through the options screen, the main screen,
 * DataHelper's queries and the TaskService alarm chain. Each test opens a fresh DataHelper and
 * writes rows straight into its database, with dates given as SQLite modifiers relative to now, so
 * that time-based results can be checked. The service chain is driven by hand: runService consumes
 * the next started-service intent and runs one TaskService step. fire delivers a scheduled alarm
 * to TaskAlarmReceiver, checks that the wake lock is held only until that step ends, and returns
 * the next alarm.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

	/**
	 * The database is DataHelper's own, so rows inserted here are the rows the code under test
	 * reads.
	 */
	private SQLiteDatabase db;
	private DataHelper d;

	@Before
	public void open() {
		d = new DataHelper(RuntimeEnvironment.getApplication());
		db = d.db;
	}

	@After
	public void close() {
		// Closed after each test; open() makes a new DataHelper for the next one.
		db.close();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Answers the dialog shown last with its positive button. */
	private static void confirm() {
		// Idling the main looper lets whatever the click posts, such as the delete and the screen
		// refresh, run before the test checks the result.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static OptionsTaskActivity screen() {
		return Robolectric.buildActivity(OptionsTaskActivity.class).setup().get();
	}

	/**
	 * The modifier goes to datetime('now','localtime',?), so "-59 minutes" stores a Camel smoke,
	 * priced 5 for a pack of 20, 59 minutes before now in local time.
	 */
	private void smokeAgo(String modifier) {
		db.execSQL("INSERT INTO tbl_smoke (ciga, price, cage, date) VALUES ('Camel', 5, 20, datetime('now','localtime',?))", new Object[] {modifier});
	}

	/**
	 * Judging by the tests, task_id 1 to 3 are the tasks and 4 holds the pause hours in task and
	 * discr. For task 1, unit 0 counts periods in days and 1 in weeks. dop1 '1' means notification
	 * on.
	 */
	private void task(int taskId, String startModifier, double task, double discr, int unit, String dop1) {
		db.execSQL("INSERT INTO tbl_task (task_id, start_date, task, discr, unit, dop1) VALUES (?, datetime('now','localtime',?), ?, ?, ?, ?)",
				new Object[] {taskId, startModifier, task, discr, unit, dop1});
	}

	/**
	 * A null where counts every row of the table.
	 */
	private long count(String table, String where) {
		return DatabaseUtils.queryNumEntries(db, table, where);
	}

	/**
	 * Epoch seconds, the unit task 3 keeps its date in.
	 */
	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** Fires the alarm TaskService set: TaskAlarmReceiver starts the service, which runs one step. */
	private static ShadowAlarmManager.ScheduledAlarm fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		// The saved intent is the one TaskService put in the alarm's PendingIntent.
		new TaskAlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), Shadows.shadowOf(alarm.operation).getSavedIntent());
		// the device stays awake until the step is done
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		runService();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		return alarm(null);
	}

	private static void runService() {
		// getNextStartedService takes the intent off Robolectric's queue, so each call sees a
		// later start.
		Intent started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(TaskService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(TaskService.class, started).create().startCommand(0, 1);
	}

	/** The next alarm, checked to come in about the given seconds when they are not null. */
	private static ShadowAlarmManager.ScheduledAlarm alarm(Integer inSec) {
		ShadowAlarmManager.ScheduledAlarm a = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getNextScheduledAlarm();
		// The allowed spread is 3000 ms, so alarm(60) accepts a trigger 57 to 63 seconds ahead.
		if (inSec != null) assertEquals(inSec * 1000, a.triggerAtTime - System.currentTimeMillis(), 3000);
		return a;
	}

	private static ShadowNotificationManager notifications() {
		return Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
	}

	@Test
	public void task1IsCreatedShownEditedAndDeleted() {
		OptionsTaskActivity a = screen();
		click(a, R.id.taskLbl1);
		assertTrue(a.findViewById(R.id.layTask1Opt).isShown());
		type(a, R.id.Task1OptInput1, "10");
		type(a, R.id.Task1OptInput2, "0.5");
		((Spinner) a.findViewById(R.id.Task1OptSpn)).setSelection(1);
		// Spinner position 1 is shown as "a week". The 0.5 step is shown signed as "-0.5", and a
		// new task starts at 100%.
		click(a, R.id.Task1OptBtnOk);

		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(a.findViewById(R.id.layTask1Info).isShown());
		assertEquals("10", text(a, R.id.Task1InfoVal1));
		assertEquals("-0.5", text(a, R.id.Task1InfoVal3));
		assertEquals("a week", text(a, R.id.Task1InfoPodtext3));
		assertEquals("100%", text(a, R.id.Task1InfoProgressVal));

		// The edit and delete buttons are reached only after a click on the task's container.
		click(a, R.id.task1Cont);
		click(a, R.id.Task1InfoBtnEdit);
		assertEquals("10", text(a, R.id.Task1OptInput1));
		type(a, R.id.Task1OptInput1, "8");
		click(a, R.id.Task1OptBtnOk);
		assertEquals(a.getString(R.string.optTask_t1editSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("8", text(a, R.id.Task1InfoVal1));

		click(a, R.id.task1Cont);
		click(a, R.id.Task1InfoBtnDelete);
		confirm();
		assertEquals(View.GONE, a.findViewById(R.id.layTask1Info).getVisibility());
		assertEquals(0, count("tbl_task", null));
	}

	@Test
	public void task2WithPauseHoursAndNotificationIsCreatedShownEditedAndDeleted() {
		OptionsTaskActivity a = screen();
		click(a, R.id.taskLbl2);
		type(a, R.id.Task2OptInput1, "45");
		type(a, R.id.Task2OptInput2, "5");
		((CheckBox) a.findViewById(R.id.chkTask4)).setChecked(true);
		((Spinner) a.findViewById(R.id.Task4Spn1)).setSelection(22);
		((Spinner) a.findViewById(R.id.Task4Spn2)).setSelection(7);
		((CheckBox) a.findViewById(R.id.chkTask2Notic)).setChecked(true);
		// Spinner positions map to hours: 22 and 7 are shown as 22:00 and 07:00. Progress stays
		// "?" because nothing has been smoked yet.
		click(a, R.id.Task2OptBtnOk);

		assertTrue(a.findViewById(R.id.layTask2Info).isShown());
		assertEquals("45m", text(a, R.id.Task2InfoVal1));
		assertEquals("+5m", text(a, R.id.Task2InfoVal3));
		assertEquals("every day", text(a, R.id.Task2InfoPodtext3));
		assertEquals("Paused from 22:00 to 07:00", text(a, R.id.Task4InfoVal));
		assertEquals("on", text(a, R.id.Task2NoticVal));
		assertEquals("?", text(a, R.id.Task2InfoProgressVal));
		// a task that notifies starts the service of its alarm chain
		assertEquals(TaskService.class.getName(), Shadows.shadowOf(a).getNextStartedService().getComponent().getClassName());

		click(a, R.id.task2Cont);
		click(a, R.id.Task2InfoBtnEdit);
		assertEquals("45", text(a, R.id.Task2OptInput1));
		((CheckBox) a.findViewById(R.id.chkTask2Notic)).setChecked(false);
		click(a, R.id.Task2OptBtnOk);
		assertEquals(a.getString(R.string.optTask_t3editSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("off", text(a, R.id.Task2NoticVal));

		click(a, R.id.task2Cont);
		click(a, R.id.Task2InfoBtnDelete);
		confirm();
		// the pause hours go with task 2
		assertEquals(0, count("tbl_task", null));
	}

	@Test
	public void task3TakesItsDateFromThePickerAndIsEditedAndDeleted() {
		OptionsTaskActivity a = screen();
		click(a, R.id.taskLbl3);
		click(a, R.id.Task3OptInput1);
		ShadowActivity sa = Shadows.shadowOf(a);
		Intent picker = sa.getNextStartedActivityForResult().intent;
		assertEquals(DatetimeActivity.class.getName(), picker.getComponent().getClassName());
		// With no date chosen, the picker receives five zeros.
		assertArrayEquals(new int[5], picker.getIntArrayExtra("in_date"));

		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_MONTH, 3);
		// Seconds are zeroed as the picker would return them, and Locale.US keeps the digits
		// ASCII.
		String sql = new SimpleDateFormat("yyyy-MM-dd HH:mm:00", Locale.US).format(when.getTime());
		sa.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("result", sql));
		String shown = new SimpleDateFormat(a.getString(R.string.datetimeFormat), Locale.getDefault()).format(when.getTime());
		assertEquals(shown, text(a, R.id.Task3OptInput1));
		click(a, R.id.Task3OptBtnOk);

		assertEquals(shown, text(a, R.id.lay2Task3Info));
		// The date is three days ahead with its seconds cut, so the time left is just under three
		// days and is shown as "2d 23h…".
		assertTrue(text(a, R.id.Task3InfoProgressVal).startsWith("2d 23h"));
		assertEquals("off", text(a, R.id.Task3NoticVal));

		click(a, R.id.task3Cont);
		click(a, R.id.Task3InfoBtnEdit);
		((CheckBox) a.findViewById(R.id.chkTask3Notic)).setChecked(true);
		click(a, R.id.Task3OptBtnOk);
		assertEquals("on", text(a, R.id.Task3NoticVal));
		assertEquals(1, count("tbl_task", "task_id = 3 AND dop1 = '1'"));

		click(a, R.id.task3Cont);
		click(a, R.id.Task3InfoBtnDelete);
		confirm();
		assertEquals(0, count("tbl_task", null));
	}

	@Test
	public void equalPauseHoursGetTheFailDialogAndNothingIsSaved() {
		OptionsTaskActivity a = screen();
		click(a, R.id.taskLbl2);
		type(a, R.id.Task2OptInput1, "30");
		((CheckBox) a.findViewById(R.id.chkTask4)).setChecked(true);
		((Spinner) a.findViewById(R.id.Task4Spn1)).setSelection(8);
		// Task4Spn2 is left where the screen put it; with Task4Spn1 at 8 both pause hours match.
		click(a, R.id.Task2OptBtnOk);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(a.getString(R.string.optTask_t2t4FailMsg), ((TextView) dialog.findViewById(R.id.textView1)).getText().toString());
		assertEquals(0, count("tbl_task", null));
	}

	@Test
	public void mainSmokePastTask1LimitIsStressAndTheScreenShowsTheTask() {
		MainActivityTest.addUserCiga("Camel", 0.8f, 10f, 20, 5f);
		ActivityController<MainActivity> ctrl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = ctrl.get();
		// A limit of one cigarette, with no step down.
		main.setTask1(1, 0, 0);
		ContentValues cv = new ContentValues();
		// Interface positions 1 and 2 get ids 101 and 102 so that the first two main lines show
		// task 1's remaining count and progress; pause().resume() redraws them.
		cv.put("interface_id", 101);
		db.update("tbl_interface", cv, "position = 1", null);
		cv.put("interface_id", 102);
		db.update("tbl_interface", cv, "position = 2", null);
		ctrl.pause().resume();
		assertEquals("1", text(main, R.id.txtMaininfoLine1Val));
		assertEquals("/ 1", text(main, R.id.txtMaininfoLine1Val_dop));
		assertEquals("100%", text(main, R.id.txtMaininfoLine2Val));

		View btn = main.findViewById(R.id.btnQuickSmoke);
		btn.performClick();
		// The first smoke is within the limit and adds no stress row.
		assertEquals(0, count("tbl_stress", null));
		assertEquals("0", text(main, R.id.txtMaininfoLine1Val));
		// today's limit is reached: the stop look
		assertEquals(R.drawable.btn_smoke_stop_selector, Shadows.shadowOf(btn.getBackground()).getCreatedFromResId());

		// The second smoke goes past the limit: a stress row with val 1 is written and progress
		// halves to 50%.
		btn.performClick();
		assertEquals(1, count("tbl_stress", "task_id = 1 AND val = 1"));
		assertEquals("50%", text(main, R.id.txtMaininfoLine2Val));
	}

	@Test
	public void task2CountdownEndNotifiesOnceThroughTheAlarm() {
		screen().setTask2(60, 0, 0, true);
		// The interval is 60 minutes and the last smoke was 59 minutes ago, so the first step only
		// sets an alarm one minute out.
		smokeAgo("-59 minutes");
		runService();
		assertEquals(0, notifications().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(60);

		// the minute passes
		db.execSQL("UPDATE tbl_smoke SET date = datetime(date, '-1 minutes')");
		alarm = fire(alarm);
		assertEquals(1, notifications().size());
		Notification n = notifications().getAllNotifications().get(0);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.task2Notic_quickTitle), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Adding 500 ms rounds the time to the next alarm to whole seconds.
		assertEquals(120, (alarm.triggerAtTime - System.currentTimeMillis() + 500) / 1000);

		// A second alarm after the end adds no second notification.
		fire(alarm);
		assertEquals(1, notifications().getAllNotifications().size());
	}

	@Test
	public void task3EndNotifiesThroughTheAlarmAndANoticeOffStopsIt() {
		OptionsTaskActivity a = screen();
		// The date is 90 seconds ahead with notification on, so the first step sets an alarm 90
		// seconds out.
		a.setTask3((int) now() + 90, true);
		runService();
		ShadowAlarmManager.ScheduledAlarm alarm = alarm(90);
		assertEquals(0, notifications().size());

		// Moving the date one second into the past makes the next step find it reached.
		db.execSQL("UPDATE tbl_task SET task = ? WHERE task_id = 3", new Object[] {now() - 1});
		fire(alarm);
		Notification n = notifications().getAllNotifications().get(0);
		assertEquals(a.getString(R.string.task3Notic_txt), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// nothing left to watch: the service cancels its alarm
		a.editTask3((int) now() - 1, false);
		// An empty intent is enough: the receiver starts the service whatever it is given.
		new TaskAlarmReceiver().onReceive(a, new Intent());
		runService();
		assertNull(alarm(null));
	}

	@Test
	public void task1LimitFallsEachPeriodAndEndsCompleteOrFailed() {
		// Limit 5, falling by 1 a day, started 3 days ago: today's limit is 5 - 3 = 2, and with no
		// smokes 2 remain.
		task(1, "-3 days", 5, 1, 0, null);
		String[] t = d.getTask1info(true, false);
		assertEquals("2", t[1]);
		assertEquals("2", t[4]);
		smokeAgo("-1 seconds");
		smokeAgo("-1 seconds");
		assertEquals(1, d.getTask1State(2));
		smokeAgo("-1 seconds");
		assertEquals("-1", d.getTask1info(true, false)[4]);
		// The second flag turns the remaining -1 into "0" here and the exact limit 8.5 into "9"
		// below.
		assertEquals("0", d.getTask1info(true, true)[4]);

		// exact and rounded limits: 10 less 0.5 a week, 3 weeks
		db.execSQL("UPDATE tbl_task SET task = 10, discr = 0.5, unit = 1, start_date = datetime('now','localtime','-22 days')");
		// Three full weeks in 22 days: 10 - 3 × 0.5 = 8.5.
		assertEquals("8.5", d.getTask1info(false, false)[1]);
		assertEquals("9", d.getTask1info(false, true)[1]);

		// down to 0 on the fifth day: today's cigarettes fail it, none make it complete
		db.execSQL("UPDATE tbl_task SET task = 5, discr = 1, unit = 0, start_date = datetime('now','localtime','-6 days')");
		// 5 - 5 × 1 reaches 0 on the fifth day and the task was started 6 days ago, so it has
		// ended: the three smokes of today make it fail.
		assertEquals("fail", d.getTask1info(true, false)[6]);
		assertNull(d.getTask1info(true, false)[4]);
		assertEquals(0, d.getTask1State(3));
		db.execSQL("DELETE FROM tbl_smoke");
		assertEquals("complete", d.getTask1info(true, false)[6]);
		assertEquals(2, d.getTask1State(0));
	}

	@Test
	public void task2IntervalGrowsCountsDownFromTheLastSmokeAndPauses() {
		// Interval 60 minutes, growing 10 a day, started 2 days ago: 60 + 2 × 10 = 80 minutes.
		task(2, "-2 days", 60, 10, 0, "1");
		assertNull(d.getTask2info(true)[4]);
		smokeAgo("-30 minutes");
		String[] t = d.getTask2info(true);
		assertEquals("80", t[1]);
		assertEquals("1h 20m", t[7]);
		// 80 × 60 - 30 × 60 = 3000 seconds left, within 2 seconds.
		assertEquals(3000, Integer.parseInt(t[4]), 2);
		int[] state = d.getTask2State();
		assertEquals(4800, state[0]);

		// smokes since the start that kept the interval
		OptionsTaskActivity a = screen();
		assertEquals(100, a.getTask2Stress());
		smokeAgo("-1 seconds");
		// The fresh smoke came 4800 seconds early and is recorded as stress, halving the share of
		// smokes that kept the interval from 100 to 50.
		d.setTask2Stress(state[1], DatabaseUtils.longForQuery(db, "SELECT max(id) FROM tbl_smoke", null));
		assertEquals(50, a.getTask2Stress());

		// the pause hours around now stop the countdown
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		// The pause runs from this hour to the next; % 24 turns 23 into 0.
		task(4, "-1 seconds", hour, (hour + 1) % 24, 1, null);
		assertNull(d.getTask2info(true)[4]);
		assertEquals(0, d.getTask2State()[1]);
	}

	@Test
	public void task3CompletesAtItsDateAndFailsWithASmokeAfterIt() {
		task(3, "-1 days", now() - 60, 0, 0, "1");
		int[] t = d.getTask3info();
		// The date passed 60 seconds ago with no smoke after it, so the seconds left are at most
		// -60 and the smokes after it are 0.
		assertTrue(t[1] <= -60 && t[2] == 0);
		assertTrue(d.isTask3Complete());
		smokeAgo("-1 seconds");
		assertEquals(1, d.getTask3info()[2]);
		assertFalse(d.isTask3Complete());

		// far dates keep TaskService's milliseconds inside an int
		db.execSQL("UPDATE tbl_task SET task = ?", new Object[] {now() + 100 * 86400L});
		t = d.getTask3info();
		// 100 days is 8,640,000 seconds; in milliseconds that is far past Integer.MAX_VALUE, while
		// the 999999 cap times 1000 still fits.
		assertEquals(100 * 86400, t[1], 2);
		assertEquals(999999, t[4]);
	}
}
