/*
 * Robolectric tests of the quit-smoking flow, driving the real activities and services and
 * checking their views, the tbl_user and tbl_nosmoke rows, toasts, notifications and alarms. In
 * the flow tests, each screen's recorded outgoing intent is captured and used to build the next
 * screen, and picker or child results are fed back with receiveResult. The tests share the
 * database through MainActivityTest.sql and addUserCiga, and through startNoSmoke, which writes a
 * no-smoke row directly. The static flags the activities set are reset after each test.
 */
package velvotix.app.cigarettemeter;

import static velvotix.app.cigarettemeter.MainActivityTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The runner runs the Android framework on the JVM, with shadows that record started activities
 * and services, toasts, notifications, dialogs and alarms instead of acting on them.
 */
@RunWith(RobolectricTestRunner.class)
public class QuitSmokeTest {

	/**
	 * Used for string lookups and, through its shadow, to read and clear the services the code
	 * under test starts.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void clearStatics() {
		// The last test checks that finishing the info screen sets needGoToNS, so these statics
		// are reset after every test to keep one test's mode from reaching the next.
		MainActivity.needGoToNS = false;
		BaseActivity.noSmokeModeStatic = false;
	}

	/** No-smoke mode that began this many hours ago, sparing 24 cigarettes a day. */
	private static void startNoSmoke(int hours) {
		// SQLite computes the start date in local time, in the same text format the app stores.
		// One cigarette an hour with 0.25 money each gives the 24 a day in the doc comment, and
		// onecigatime 300 matches the value the app itself writes (see the last test).
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL("INSERT INTO tbl_nosmoke (start_date, ciga_in_hour, money_in_hour, nicotine_in_hour, tar_in_hour, onecigatime)"
				+ " VALUES (datetime('now','localtime','-" + hours + " hours'), 1, 0.25, 0.8, 10, 300)");
		// Setting the user's nosmoke flag makes MainActivity open on the no-smoke panel, as the
		// return-to-smoking test checks.
		db.execSQL("UPDATE tbl_user SET nosmoke = 1");
		db.close();
	}

	/**
	 * Buttons and checkboxes are TextView subclasses, so this also reads button labels such as the
	 * date buttons and the checkpoint button.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void quitWithAPastDateShowsTheTimeAndTheCheckpointReached() {
		// Camel at 5 money for a pack of 20 gives 0.25 money per cigarette, with 0.8 mg nicotine
		// and 10 mg tar each.
		MainActivityTest.addUserCiga("Camel", 0.8f, 10f, 20, 5f);
		// four smokes over the last two days: 2 a day, 0.5 money, 1.6 mg nicotine, 20 mg tar
		for (int i = 0; i < 4; i++) {
			// The first row sits 48 hours back and the other three 1 to 3 hours back, so the
			// history spans two days: 4 smokes / 2 days = 2 a day, and 4 × 0.25 / 2 = 0.5 money a
			// day.
			sql("INSERT INTO tbl_smoke (ciga, nicotine, tar, cage, price, date) VALUES ('Camel', 0.8, 10, 20, 5, datetime('now','localtime','-" + (i == 0 ? 48 : i) + " hours'))");
		}
		// setup() runs the activity through create, start and resume, so its views are filled
		// before the clicks.
		ActivityController<MainActivity> mainCtrl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainCtrl.get();
		main.findViewById(R.id.btnNosmoke).performClick();
		// The click only records the intent; nothing opens until the test builds the next activity
		// from it.
		Intent toQuit = Shadows.shadowOf(main).getNextStartedActivity();
		assertEquals(QuitSmokeActivity.class.getName(), toQuit.getComponent().getClassName());

		// Building from the captured intent hands its extras to the quit screen as a real start
		// would.
		QuitSmokeActivity quit = Robolectric.buildActivity(QuitSmokeActivity.class, toQuit).setup().get();
		quit.findViewById(R.id.quitSmokeBtnOk).performClick();
		Intent toInfo = Shadows.shadowOf(quit).getNextStartedActivity();
		assertEquals(2f, toInfo.getFloatExtra("cigaPerDay", 0), 0.01f);
		assertEquals(0.5f, toInfo.getFloatExtra("mPerDay", 0), 0.01f);

		QuitSmokeNeedmoreinfoActivity info = Robolectric.buildActivity(QuitSmokeNeedmoreinfoActivity.class, toInfo).setup().get();
		// The count field starts at the per-day figure worked out from the history.
		assertEquals("2", text(info, R.id.quitSmokeNeedMoreInfoNumber));
		// the user moves the date to 73 hours ago
		info.findViewById(R.id.quitSmokeNeedMoreInfoBtnDate).performClick();
		Intent toPicker = Shadows.shadowOf(info).getNextStartedActivity();
		assertEquals(2, toPicker.getIntExtra("limit_flag", 0));
		// SQLite gives the expected date in the picker's result format with the seconds zeroed.
		// This string is also what tbl_nosmoke must store.
		String past = sql("SELECT strftime('%Y-%m-%d %H:%M:00', 'now', 'localtime', '-73 hours')");
		Shadows.shadowOf(info).receiveResult(toPicker, Activity.RESULT_OK, new Intent().putExtra("result", past));
		// The button shows the date as day.month.year hour:minute, rebuilt here by slicing the
		// yyyy-MM-dd HH:mm:ss string.
		assertEquals(past.substring(8, 10) + "." + past.substring(5, 7) + "." + past.substring(0, 4) + " " + past.substring(11, 16),
				text(info, R.id.quitSmokeNeedMoreInfoBtnDate));
		((TextView) info.findViewById(R.id.quitSmokeNeedMoreInfoNumber)).setText("20");
		// Clearing first means the next started service read below can only come from the OK
		// click.
		Shadows.shadowOf(app).clearStartedServices();
		info.findViewById(R.id.quitSmokeNeedMoreInfoBtnOk).performClick();

		assertTrue(info.isFinishing());
		// The count typed by the user (20) replaces the 2 a day from the history, while money per
		// cigarette still comes from the history.
		assertEquals(app.getString(R.string.quitSmokeMsgSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals("1", sql("SELECT nosmoke FROM tbl_user"));
		assertEquals(past, sql("SELECT start_date FROM tbl_nosmoke"));
		// 20 a day at the history's money per cigarette (0.25)
		assertEquals(5f / 24, Float.parseFloat(sql("SELECT money_in_hour FROM tbl_nosmoke")), 0.001f);
		// Confirming no-smoke mode starts the checkpoint notices.
		assertEquals(HealthService.class.getName(), Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Passing the info screen's OK result back makes the quit screen finish with OK too,
		// returning to main.
		Shadows.shadowOf(quit).receiveResult(toInfo, Activity.RESULT_OK, null);
		assertTrue(quit.isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(quit).getResultCode());

		// Pausing and resuming makes MainActivity read the new no-smoke row and redraw its panels.
		mainCtrl.pause().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.layNoSmokePanel).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.laySmokePanel).getVisibility());
		// 73 hours is 3 days and 1 hour.
		assertTrue(text(main, R.id.txtNoSmoke).startsWith("3d 1h"));
		// At 73 hours the reached checkpoint is 6; the checkpoint test below shows the next one
		// comes at 96 hours.
		assertEquals(app.getString(R.string.txtQuitSmokeCPLbl, 6), text(main, R.id.btnNosmokeCP));
		// The value line drops the fraction: 20 / 24 × 73 ≈ 60.8 spared, shown as 60.
		assertEquals(app.getString(R.string.noSmokeInfo_line1), text(main, R.id.txtMaininfoLine1));
		// 20 a day for 73 hours
		assertEquals("60", text(main, R.id.txtMaininfoLine1Val));
	}

	@Test
	public void checkpointScreenPagesBackFromTheReachedPoint() {
		// 73 hours puts the user at checkpoint 6, as in the first test.
		startNoSmoke(73);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnNosmokeCP).performClick();
		Intent toCP = Shadows.shadowOf(main).getNextStartedActivity();
		// The checkpoint button passes the reached point and the seconds since the start.
		assertEquals(6, toCP.getIntExtra("checkPoint", 0));

		QuitSmokeCheckpointActivity cp = Robolectric.buildActivity(QuitSmokeCheckpointActivity.class, toCP).setup().get();
		String[] descripts = app.getResources().getStringArray(R.array.checkpointDescriptsArray);
		assertEquals(app.getString(R.string.txtQuitSmokeCPLbl, 6), text(cp, R.id.txtQuitSmokeCPLbl));
		assertEquals(descripts[6], text(cp, R.id.txtQuitSmokeCPDescript));
		DataHelper dh = new DataHelper(app);
		// Time left to the next point at 96 hours, formatted as the screen formats it.
		String toNext = dh.formatedTimeLong(dh.formatedTimeLong(96 * 3600 - toCP.getIntExtra("checkPointTime", 0)));
		assertEquals(String.format(app.getString(R.string.txtQuitSmokeCPoint), toNext), text(cp, R.id.txtQuitSmokeCPoint));
		assertEquals(View.VISIBLE, cp.findViewById(R.id.layQuitSmokeMoreTexts).getVisibility());
		// Next is hidden at the reached point, so the screen never pages past what has been
		// reached.
		assertEquals(View.GONE, cp.findViewById(R.id.quitSmokeCPBtnNext).getVisibility());
		// Five steps back from point 6 land on point 1.
		for (int i = 0; i < 5; i++) cp.findViewById(R.id.quitSmokeCPBtnPrev).performClick();
		assertEquals(descripts[1], text(cp, R.id.txtQuitSmokeCPDescript));
		assertEquals(app.getResources().getStringArray(R.array.checkpointText3Array)[1], text(cp, R.id.txtQuitSmokeCPText3));
		// Prev is hidden at point 1.
		assertEquals(View.GONE, cp.findViewById(R.id.quitSmokeCPBtnPrev).getVisibility());
		cp.findViewById(R.id.quitSmokeCPBtnNext).performClick();
		assertEquals(descripts[2], text(cp, R.id.txtQuitSmokeCPDescript));
		// Closing the screen marks the reached point as notified, so the health service does not
		// send it again.
		cp.findViewById(R.id.quitSmokeCPBtnOk).performClick();
		assertTrue(cp.isFinishing());
		// the point shown is not notified any more
		assertTrue(dh.isNSNoticSent(6));
		// DataHelper opened its own database, closed here.
		dh.db.close();
	}

	@Test
	public void checkpointScreenAtTheStartAndAtTheLastPoint() {
		// Point 0 with 600 s elapsed: point 1 comes at one hour, so 3600 − 600 = 3000 s shows as
		// 50m.
		Intent start = new Intent(app, QuitSmokeCheckpointActivity.class).putExtra("checkPoint", 0).putExtra("checkPointTime", 600);
		QuitSmokeCheckpointActivity first = Robolectric.buildActivity(QuitSmokeCheckpointActivity.class, start).setup().get();
		assertEquals(String.format(app.getString(R.string.txtQuitSmokeStartPoint), "50m"), text(first, R.id.txtQuitSmokeStartPoint));
		assertEquals(View.VISIBLE, first.findViewById(R.id.layQuitSmokeStartTexts).getVisibility());
		assertEquals(View.GONE, first.findViewById(R.id.layQuitSmokeMainTexts).getVisibility());

		// 176000 × 3600 = 633,600,000 seconds, still within int range, past the last point.
		Intent last = new Intent(app, QuitSmokeCheckpointActivity.class).putExtra("checkPoint", 26).putExtra("checkPointTime", 176000 * 3600);
		QuitSmokeCheckpointActivity end = Robolectric.buildActivity(QuitSmokeCheckpointActivity.class, last).setup().get();
		// The last point gets its own label, and with no next point the time-to-next line is
		// hidden.
		assertEquals(app.getString(R.string.txtQuitSmokeCPLblFinal), text(end, R.id.txtQuitSmokeCPLbl));
		assertEquals(app.getResources().getStringArray(R.array.checkpointText1Array)[26], text(end, R.id.txtQuitSmokeCPText1));
		assertEquals(View.GONE, end.findViewById(R.id.txtQuitSmokeCPoint).getVisibility());
		// past point 14 only the first text is shown
		assertEquals(View.GONE, end.findViewById(R.id.layQuitSmokeMoreTexts).getVisibility());
	}

	@Test
	public void checkpointsFollowTheHoursWithoutSmoking() {
		DataHelper dh = new DataHelper(app);
		// getNoSmokeCurrentCP takes whole hours: 0 h is the start, 1 to 7 h point 1, 8 h point 2.
		assertEquals(0, dh.getNoSmokeCurrentCP(0));
		assertEquals(1, dh.getNoSmokeCurrentCP(1));
		assertEquals(1, dh.getNoSmokeCurrentCP(7));
		assertEquals(2, dh.getNoSmokeCurrentCP(8));
		assertEquals(25, dh.getNoSmokeCurrentCP(175199));
		// Point 26, the last, is reached at 175,200 hours (20 × 8,760), and anything later stays
		// there.
		assertEquals(26, dh.getNoSmokeCurrentCP(175200));
		assertEquals(26, dh.getNoSmokeCurrentCP(500000));
		// getNoSmokeNextCPTime takes the point and elapsed seconds and returns seconds to the next
		// point: 3600 − 1800 = 1800 from the start, 96 h − 73 h = 23 h from point 6.
		assertEquals(1800, dh.getNoSmokeNextCPTime(0, 1800));
		assertEquals(23 * 3600, dh.getNoSmokeNextCPTime(6, 73 * 3600));
		// After the last point there is no next one, signalled by −1.
		assertEquals(-1, dh.getNoSmokeNextCPTime(26, 180000 * 3600));
		// the arrays hold every point that can be reached, texts 2 and 3 up to point 14
		assertEquals(27, app.getResources().getStringArray(R.array.checkpointDescriptsArray).length);
		assertEquals(27, app.getResources().getStringArray(R.array.checkpointText1Array).length);
		assertEquals(15, app.getResources().getStringArray(R.array.checkpointText2Array).length);
		assertEquals(15, app.getResources().getStringArray(R.array.checkpointText3Array).length);
		// no time and no checkpoint outside no-smoke mode
		assertEquals(0, dh.getNoSmokeSec());
		dh.db.close();
	}

	@Test
	public void healthTabChangesTheDateAndSwitchesTheNotices() {
		// 30 hours back gives a start date for the tab to show.
		startNoSmoke(30);
		OptionsHealthActivity tab = Robolectric.buildActivity(OptionsHealthActivity.class).setup().get();
		String start = sql("SELECT start_date FROM tbl_nosmoke");
		assertEquals(start.substring(8, 10) + "." + start.substring(5, 7) + "." + start.substring(0, 4) + " " + start.substring(11, 16),
				text(tab, R.id.optHealthBtnDate));
		tab.findViewById(R.id.optHealthBtnDate).performClick();
		Intent toPicker = Shadows.shadowOf(tab).getNextStartedActivity();
		// The picker is opened at the current start, its year first in the in_date array.
		assertEquals(start.substring(0, 4), Integer.toString(toPicker.getIntArrayExtra("in_date")[0]));
		// The picker's result is written straight to tbl_nosmoke.
		Shadows.shadowOf(tab).receiveResult(toPicker, Activity.RESULT_OK, new Intent().putExtra("result", "2020-03-05 07:08:00"));

		assertEquals("2020-03-05 07:08:00", sql("SELECT start_date FROM tbl_nosmoke"));
		assertEquals("05.03.2020 07:08", text(tab, R.id.optHealthBtnDate));
		assertEquals(app.getString(R.string.optHealth_msgSuccess), ShadowToast.getTextOfLatestToast());

		CheckBox notic = (CheckBox) tab.findViewById(R.id.chkHealthNotic);
		// The notice box is ticked while tbl_values holds no nosmoke_notic row.
		assertTrue(notic.isChecked());
		notic.performClick();
		// Unticking stores the switch as '0'.
		assertEquals("0", sql("SELECT val FROM tbl_values WHERE name = 'nosmoke_notic'"));
		// Cleared so the service check below sees only the start caused by re-ticking.
		Shadows.shadowOf(app).clearStartedServices();
		notic.performClick();
		assertEquals("1", sql("SELECT val FROM tbl_values WHERE name = 'nosmoke_notic'"));
		// Re-ticking stores '1' and starts the checkpoint service again.
		assertEquals(HealthService.class.getName(), Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void alarmBringsTheCheckpointNoticeOnceAndStopsWhenNoticesAreOff() {
		// At 25 hours the reached point is 4, with the next 23 hours away.
		startNoSmoke(25);
		// The receiver is called directly, as the alarm would call it.
		new HealthAlarmReceiver().onReceive(app, new Intent(app, HealthAlarmReceiver.class));
		Intent toService = Shadows.shadowOf(app).getNextStartedService();
		assertEquals(HealthService.class.getName(), toService.getComponent().getClassName());
		// the device stays awake until the check is done
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Started with startId 1, the service sends the notice and lets the wake lock go.
		Robolectric.buildService(HealthService.class, toService).create().startCommand(0, 1);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
		ShadowNotificationManager nm = Shadows.shadowOf(manager);
		// Exactly one notice, titled with point 4's description.
		assertEquals(1, nm.size());
		Notification n = nm.getNotification(0);
		assertEquals(app.getResources().getStringArray(R.array.checkpointDescriptsArray)[4], n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.cpNotic_txt), n.extras.getString(Notification.EXTRA_TEXT));
		// the next check comes in at most 15 minutes: the next point is 23 hours away
		AlarmManager am = (AlarmManager) app.getSystemService(AlarmManager.class);
		// The next check is set for within 15 minutes rather than for the next point's time.
		long next = Shadows.shadowOf(am).getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(next > 14 * 60 * 1000 && next <= 15 * 60 * 1000);

		// the same point is not notified twice
		manager.cancelAll();
		// Point 4 is already marked as sent, so a second run posts nothing.
		Robolectric.buildService(HealthService.class, toService).create().startCommand(0, 2);
		assertEquals(0, nm.size());

		// with the notices off, a later point brings nothing and the alarm is cancelled
		sql("UPDATE tbl_nosmoke SET start_date = datetime('now','localtime','-49 hours')");
		// A nosmoke_notic row of '0' switches the notices off.
		sql("INSERT INTO tbl_values (name, val) VALUES ('nosmoke_notic', '0')");
		// At 49 hours a newer point has been reached, yet with notices off nothing is posted.
		Robolectric.buildService(HealthService.class, toService).create().startCommand(0, 3);
		assertEquals(0, nm.size());
		// With notices off, no further alarm is left scheduled.
		assertNull(Shadows.shadowOf(am).getNextScheduledAlarm());
	}

	@Test
	public void aCheckpointWeeksOrYearsAwayStillGetsItsAlarm() {
		// Starts the row at 31 days; each case below moves the start.
		startNoSmoke(31 * 24);
		NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
		AlarmManager am = (AlarmManager) app.getSystemService(AlarmManager.class);
		String[] titles = app.getResources().getStringArray(R.array.checkpointDescriptsArray);
		// 31 days reach checkpoint 13 (720 h), the next is 29 days on; 9 000 h reach 18 (8 760 h)
		int[][] cases = {{31 * 24, 13}, {9000, 18}};
		for (int[] c : cases) {
			sql("UPDATE tbl_nosmoke SET start_date = datetime('now','localtime','-" + c[0] + " hours')");
			// Cancelling first makes notification 0 the one this run posts.
			manager.cancelAll();
			// Started without an intent, the service still reads the row and checks.
			Robolectric.buildService(HealthService.class).create().startCommand(0, 1);
			assertEquals(titles[c[1]], Shadows.shadowOf(manager).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
			long next = Shadows.shadowOf(am).getNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
			// Even with the next point 29 days or more away, the next check is within 15 minutes.
			assertTrue(next > 14 * 60 * 1000 && next <= 15 * 60 * 1000);
		}
	}

	@Test
	public void goingBackToSmokingAsksAndShowsTheSmokePanel() {
		// Two hours into no-smoke mode, so MainActivity opens on the no-smoke panel.
		startNoSmoke(2);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// starting in no-smoke mode starts the checkpoint notices
		assertEquals(HealthService.class.getName(), Shadows.shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layNoSmokePanel).getVisibility());

		// The return button asks first with a dialog.
		main.findViewById(R.id.btnSmokeReturn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.smoke_reactivate_text), Shadows.shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work queued on the main looper by the dialog click before the checks.
		Shadows.shadowOf(Looper.getMainLooper()).idle();

		// Confirming clears the user's nosmoke flag.
		assertEquals("0", sql("SELECT nosmoke FROM tbl_user"));
		assertEquals(app.getString(R.string.smoke_reactivate_msg), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.findViewById(R.id.laySmokePanel).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layNoSmokePanel).getVisibility());
		// the info lines are the smoking ones again: line 1 is today's count
		assertEquals(app.getString(R.string.infoline_cigacount_today), text(main, R.id.txtMaininfoLine1));
	}

	@Test
	public void withoutSmokesTheCountIsAskedForAndTheBaseCigaretteGivesTheFigures() {
		MainActivityTest.addUserCiga("Camel", 0.8f, 10f, 20, 5f);
		// With no smoke history, the user's base cigarette supplies the figures.
		sql("UPDATE tbl_user SET ciga = 'Camel'");
		QuitSmokeActivity quit = Robolectric.buildActivity(QuitSmokeActivity.class).setup().get();
		quit.findViewById(R.id.quitSmokeBtnOk).performClick();
		Intent toInfo = Shadows.shadowOf(quit).getNextStartedActivity();
		// The −1 default shows the extra is present and set to 0 a day.
		assertEquals(0f, toInfo.getFloatExtra("cigaPerDay", -1), 0f);

		QuitSmokeNeedmoreinfoActivity info = Robolectric.buildActivity(QuitSmokeNeedmoreinfoActivity.class, toInfo).setup().get();
		TextView number = (TextView) info.findViewById(R.id.quitSmokeNeedMoreInfoNumber);
		// With no per-day figure the count field starts empty.
		assertEquals("", number.getText().toString());
		// without a number (or with one past 99) the screen stays, its input focused
		info.findViewById(R.id.quitSmokeNeedMoreInfoBtnOk).performClick();
		// 120 is above the 99 limit and is refused like the empty field.
		number.setText("120");
		info.findViewById(R.id.quitSmokeNeedMoreInfoBtnOk).performClick();
		assertFalse(info.isFinishing());
		assertTrue(number.isFocused());
		// Neither refused attempt wrote a no-smoke row.
		assertEquals("0", sql("SELECT count(*) FROM tbl_nosmoke"));

		number.setText("10");
		info.findViewById(R.id.quitSmokeNeedMoreInfoBtnOk).performClick();
		// Per hour from 10 a day of Camel: 10/24 ≈ 0.4167 cigarettes, 2.5/24 ≈ 0.1042 money, 8/24
		// ≈ 0.3333 mg nicotine and 100/24 ≈ 4.1667 mg tar, with onecigatime 300.
		assertTrue(info.isFinishing());
		// 10 a day of Camel: 2.5 money (5 a pack of 20), 8 mg nicotine, 100 mg tar
		assertEquals("0.4167 0.1042 0.3333 4.1667 300", sql("SELECT printf('%.4f %.4f %.4f %.4f %d', ciga_in_hour, money_in_hour, nicotine_in_hour, tar_in_hour, onecigatime) FROM tbl_nosmoke"));
		// the date offered without smokes is now
		assertEquals("0", sql("SELECT abs(strftime('%s','now','localtime') - strftime('%s', start_date)) > 120 FROM tbl_nosmoke"));
		// The flag tells MainActivity to switch to no-smoke mode; clearStatics resets it
		// afterwards.
		assertTrue(MainActivity.needGoToNS);
	}
}
