package velvotix.app.cigarettemeter;

import static velvotix.app.cigarettemeter.MainActivityTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.os.PowerManager;
import android.util.Xml;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import billing.BillingStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	/**
	 * A widget: its provider and alarm receiver, layout, smoke button, today's count, the time since
	 * the last smoke, the view that opens the main screen, a task's countdown, the sign that smoking
	 * is over, the smoke views that go then, and the stop look of the button.
	 */
	private static class W {
		final Class<? extends AppWidgetProvider> provider;
		final Class<? extends BroadcastReceiver> alarm;
		final int layout, button, count, time, menu, countdown, end, smoke, stopLook;

		W(Class<? extends AppWidgetProvider> provider, Class<? extends BroadcastReceiver> alarm, int layout, int button, int count,
				int time, int menu, int countdown, int end, int smoke, int stopLook) {
			this.provider = provider;
			this.alarm = alarm;
			this.layout = layout;
			this.button = button;
			this.count = count;
			this.time = time;
			this.menu = menu;
			this.countdown = countdown;
			this.end = end;
			this.smoke = smoke;
			this.stopLook = stopLook;
		}

		/** The widget shows the five info lines (else the count and the time only). */
		boolean lines() {
			return count != R.id.widgetCigaCount;
		}
	}

	private static final W[] WIDGETS = {
		new W(CAWidget.class, MRPAlarmReceiver.class, R.layout.widget, R.id.widgetBtnSmoke, R.id.widgetCigaCount, R.id.widgetTimeCount,
				R.id.widgetLayInfo, R.id.layStopSmoke, R.id.widgetLayEndSmoke, R.id.widgetLaySmoke, R.drawable.btn_resmoke_stop_selector),
		new W(CAWidgetEvo.class, CAWEvoAlarmReceiver.class, R.layout.widget_evo, R.id.widgetBtnSmoke, R.id.widgetCigaCount, R.id.widgetTimeCount,
				R.id.widgetLayInfo, R.id.layStopSmoke, R.id.widgetLayEndSmoke, R.id.widgetLaySmoke, R.drawable.btn_evo_stop_smoke_selector),
		new W(CAWidgetPro.class, CAWProAlarmReceiver.class, R.layout.widget_pro, R.id.widgetBtnSmoke, R.id.widgetInfoVal1, R.id.widgetInfoVal4,
				R.id.widgetLayParent, R.id.layStopSmoke, R.id.layEndSmoke, R.id.widgetBtnSmoke, R.drawable.btn_smoke_pro_stop_selector),
		new W(CAWidgetEvoPro.class, CAWEvoProAlarmReceiver.class, R.layout.widget_evo_pro, R.id.widgetBtnSmoke, R.id.widgetInfoVal1, R.id.widgetInfoVal4,
				R.id.widgetLayParent, R.id.layStopSmoke, R.id.layEndSmoke, R.id.widgetBtnSmoke, R.drawable.btn_evo_stop_smoke_selector),
		// no stop look of its own: the state panel tells the task
		new W(CAWidgetPro2.class, CAWPro2AlarmReceiver.class, R.layout.widget_pro2, R.id.btnQuickSmoke, R.id.txtMaininfoLine1Val, R.id.txtMaininfoLine4Val,
				R.id.widgetLayParent, R.id.txtStopSmokeInfo, R.id.txtTimeToLive, R.id.laySmokePanel_left, 0),
	};

	private final Application app = RuntimeEnvironment.getApplication();
	private ShadowAppWidgetManager widgets;

	@Before
	public void setUp() {
		widgets = Shadows.shadowOf(AppWidgetManager.getInstance(app));
		// Android hands a broadcast that names its receiver to that one only, Robolectric also to
		// every receiver whose filter has its action: CAWidget and CAWidgetEvo share theirs.
		List<BroadcastReceiver> providers = new ArrayList<BroadcastReceiver>();
		for (ShadowApplication.Wrapper w : Shadows.shadowOf(app).getRegisteredReceivers()) {
			if (w.broadcastReceiver instanceof AppWidgetProvider) providers.add(w.broadcastReceiver);
		}
		for (BroadcastReceiver r : providers) {
			app.unregisterReceiver(r);
			app.registerReceiver(r, new IntentFilter());
		}
		MainActivityTest.addUserCiga("Camel", 0.8f, 10f, 20, 5f);
		sql("UPDATE tbl_user SET ciga = 'Camel'");
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int visibility(View v, int id) {
		return v.findViewById(id).getVisibility();
	}

	/** A tap on a view of the placed widget; the broadcast it sends is delivered. */
	private static void tap(View v, int id) {
		v.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@After
	public void unpaid() {
		BillingStore.setPaidForTest(DataHelper.PRO_VERSION_ID, false);
	}

	/** The widget placed on a home screen at the size its metadata declares, and laid out. */
	private View place(W w) throws Exception {
		ActivityInfo provider = app.getPackageManager().getReceiverInfo(new ComponentName(app, w.provider), PackageManager.GET_META_DATA);
		XmlResourceParser metadata = app.getResources().getXml(provider.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
		while (metadata.next() != XmlResourceParser.START_TAG) {}
		TypedArray size = app.obtainStyledAttributes(Xml.asAttributeSet(metadata), new int[] {android.R.attr.minWidth, android.R.attr.minHeight});
		View v = widgets.getViewFor(widgets.createWidget(w.provider, w.layout));
		Activity home = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout screen = new FrameLayout(home);
		screen.addView(v, new FrameLayout.LayoutParams(size.getDimensionPixelSize(0, 0), size.getDimensionPixelSize(1, 0)));
		size.recycle();
		home.setContentView(screen);
		ShadowLooper.idleMainLooper();
		return v;
	}

	/** The rectangle of this view in the placed widget. */
	private static Rect rect(View widget, View view) {
		Rect r = new Rect();
		view.getDrawingRect(r);
		((ViewGroup) widget).offsetDescendantRectToMyCoords(view, r);
		return r;
	}

	/** A finger put down and lifted where the view with this id lies in the placed widget. */
	private static void touch(View widget, int id) {
		Rect r = rect(widget, widget.findViewById(id));
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			widget.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r.exactCenterX(), r.exactCenterY(), 0));
		}
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void eachWidgetShowsTodayAndRecordsASmokeWhenItsButtonIsTapped() {
		// the pro widgets work once paid (unpaid, see below)
		BillingStore.setPaidForTest(DataHelper.PRO_VERSION_ID, true);
		for (int i = 0; i < WIDGETS.length; i++) {
			W w = WIDGETS[i];
			View v = widgets.getViewFor(widgets.createWidget(w.provider, w.layout));
			assertEquals(Integer.toString(i), text(v, w.count));
			// no smoke yet, then the last was just now
			String time = text(v, w.time);
			assertTrue(time, i == 0 ? time.equals("?") : time.matches("\\d+s"));
			assertEquals(View.GONE, visibility(v, R.id.widgetPro_please));
			if (w.lines()) {
				int label = w.count == R.id.widgetInfoVal1 ? R.id.widgetInfoLbl1 : R.id.txtMaininfoLine1;
				assertEquals(app.getString(R.string.infoline_cigacount_today), text(v, label));
				assertEquals(View.GONE, visibility(v, R.id.widgetProNeed));
			}

			tap(v, w.button);
			assertEquals(app.getString(R.string.msgSmokeComplete), toast());
			assertEquals(Integer.toString(i + 1), text(v, w.count));
			assertTrue(text(v, w.time).matches("\\d+s"));

			// a tap elsewhere opens the main screen
			v.findViewById(w.menu).performClick();
			Intent open = Shadows.shadowOf(app).getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE, open.getAction());
			if (i == WIDGETS.length - 1) {
				MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
				assertEquals("5", ((TextView) main.findViewById(R.id.txtMaininfoLine1Val)).getText().toString());
			}
		}
		assertEquals("5", sql("SELECT count(*) FROM tbl_smoke WHERE ciga = 'Camel' AND manual = 0"));
	}

	@Test
	public void unpaidAProWidgetShowsOnlyItsNoticeWhichTakesTheTouch() throws Exception {
		for (W w : WIDGETS) {
			if (!w.lines()) continue;
			View v = place(w);
			assertEquals(View.VISIBLE, visibility(v, R.id.widgetProNeed));
			assertEquals(rect(v, v), rect(v, v.findViewById(R.id.widgetProNeed)));
			touch(v, w.button);
			assertEquals("0", sql("SELECT count(*) FROM tbl_smoke"));
			assertNull(Shadows.shadowOf(app).getNextStartedActivity());
		}
		// paid by the test's own call, the same touch smokes
		BillingStore.setPaidForTest(DataHelper.PRO_VERSION_ID, true);
		for (W w : WIDGETS) {
			if (w.lines()) touch(place(w), w.button);
		}
		assertEquals("3", sql("SELECT count(*) FROM tbl_smoke"));
	}

	/** Each text of the placed widget shows whole inside it. */
	private static void assertAllShows(View widget, View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).length() > 0) {
			Rect r = rect(widget, v);
			String what = ((TextView) v).getText() + " at " + r;
			assertTrue(what, r.bottom <= widget.getHeight() && r.right <= widget.getWidth());
			assertTrue(what, ((TextView) v).getLayout().getHeight() <= v.getHeight() - v.getPaddingTop() - v.getPaddingBottom());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) assertAllShows(widget, ((ViewGroup) v).getChildAt(i));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eachWidgetDrawnAtItsDeclaredSizeShowsEveryLine() throws Exception {
		BillingStore.setPaidForTest(DataHelper.PRO_VERSION_ID, true);
		sql("INSERT INTO tbl_smoke (ciga, price, cage) VALUES ('Camel', 5, 20)");
		for (W w : WIDGETS) {
			View v = place(w);
			assertAllShows(v, v);
		}
	}

	@Test
	public void aWidgetSmokesTheCigaretteSmokedLastElseTheBaseOne() {
		MainActivityTest.addUserCiga("Winston", 0.5f, 6f, 25, 4f);
		sql("UPDATE tbl_user SET temp_ciga = 'Winston'");
		View v = widgets.getViewFor(widgets.createWidget(CAWidget.class, R.layout.widget));
		tap(v, R.id.widgetBtnSmoke);
		// gone from the user's list: the base one
		sql("DELETE FROM tbl_usercigalist WHERE name = 'Winston'");
		tap(v, R.id.widgetBtnSmoke);
		assertEquals("Winston,Camel", sql("SELECT group_concat(ciga) FROM (SELECT ciga FROM tbl_smoke ORDER BY id)"));
		assertEquals("0.5", sql("SELECT nicotine FROM tbl_smoke WHERE ciga = 'Winston'"));
	}

	@Test
	public void tasksGiveTheSmokeButtonItsStopLookAndEndSmoking() {
		for (W w : WIDGETS) {
			sql("DELETE FROM tbl_smoke");
			sql("DELETE FROM tbl_stress");
			sql("DELETE FROM tbl_task");
			// task 2: an hour between two smokes, the last half a minute ago
			sql("INSERT INTO tbl_task (task_id, task) VALUES (2, 60)");
			sql("INSERT INTO tbl_smoke (ciga, price, cage, date) VALUES ('Camel', 5, 20, datetime('now','localtime','-30 seconds'))");
			View v = widgets.getViewFor(widgets.createWidget(w.provider, w.layout));
			assertEquals(View.VISIBLE, visibility(v, w.countdown));
			assertEquals("59m", text(v, w.countdown));
			if (w.stopLook != 0) {
				assertEquals(w.stopLook, Shadows.shadowOf(v.findViewById(w.button).getBackground()).getCreatedFromResId());
			}
			// smoked anyway, 59.5 minutes too early; the hour starts again
			tap(v, w.button);
			int early = Integer.parseInt(sql("SELECT val FROM tbl_stress WHERE task_id = 2 AND smoke_id = (SELECT max(id) FROM tbl_smoke)"));
			assertTrue(early > 3560 && early <= 3570);
			assertTrue(text(v, w.countdown).matches("1h|59m"));

			// task 1: one a day, two smoked: the next one is past the limit
			sql("DELETE FROM tbl_task");
			sql("INSERT INTO tbl_task (task_id, task) VALUES (1, 1)");
			v = widgets.getViewFor(widgets.createWidget(w.provider, w.layout));
			assertEquals(View.VISIBLE, visibility(v, w.countdown));
			assertEquals("", text(v, w.countdown));
			// the process started anew since the widget was drawn
			ReflectionHelpers.setStaticField(w.provider, "taskLimit", 0);
			tap(v, w.button);
			assertEquals("1", sql("SELECT count(*) FROM tbl_stress WHERE task_id = 1 AND val = 1"));

			// task 3: the quit date came an hour after the last smoke: no smoking any more
			sql("DELETE FROM tbl_task");
			sql("UPDATE tbl_smoke SET date = datetime(date, '-2 hours')");
			sql("INSERT INTO tbl_task (task_id, task) VALUES (3, strftime('%s','now','-1 hours'))");
			v = widgets.getViewFor(widgets.createWidget(w.provider, w.layout));
			assertEquals(View.VISIBLE, visibility(v, w.end));
			assertEquals(View.GONE, visibility(v, w.smoke));
		}
	}

	@Test
	public void noSmokeModeShowsTheTimeWithoutSmokingInPlaceOfTheButton() {
		// 30 hours without smoking, 24 cigarettes a day spared
		sql("INSERT INTO tbl_nosmoke (start_date, ciga_in_hour, money_in_hour, nicotine_in_hour, tar_in_hour, onecigatime)"
				+ " VALUES (datetime('now','localtime','-30 hours','-30 seconds'), 1, 0.25, 0.8, 10, 300)");
		sql("UPDATE tbl_user SET nosmoke = 1");
		for (W w : WIDGETS) {
			View v = widgets.getViewFor(widgets.createWidget(w.provider, w.layout));
			assertEquals(View.GONE, visibility(v, w.smoke));
			if (w.lines()) {
				// the lines tell what was spared
				assertEquals("30", text(v, w.count));
				assertEquals(View.VISIBLE, visibility(v, w.provider == CAWidgetPro2.class ? R.id.txtImNotSmoke : R.id.widgetTreeImg));
			} else {
				assertEquals(app.getString(R.string.widget_txtNoSmoke), text(v, R.id.widgetInfoLbl));
				assertEquals("1d 6h 0m", text(v, w.count));
				// checkpoint 5 comes at 48 hours
				assertEquals(app.getString(R.string.widget_toNextCP), text(v, R.id.widgetTimeTxt));
				assertEquals("17h 59m", text(v, w.time));
			}
		}
		// past the last checkpoint there is no next one to wait for
		sql("UPDATE tbl_nosmoke SET start_date = datetime('now','localtime','-21 years')");
		View v = widgets.getViewFor(widgets.createWidget(CAWidget.class, R.layout.widget));
		assertEquals(View.GONE, visibility(v, R.id.widgetLayDopInfo));
	}

	/**
	 * A home screen that draws each widget anew from its last full update, as after a restart:
	 * an update by provider is a full update of each of its widgets, a partial one changes the
	 * views shown and leaves the last full update as it was.
	 */
	@Implements(AppWidgetManager.class)
	public static class Host extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
			for (int id : ids) views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
			partiallyUpdateAppWidget(new int[] {id}, views);
		}
	}

	@Test
	@Config(shadows = Host.class)
	public void pro2TimerStartsWithASmokeAndStopsWithItsLengthOrIsCancelled() {
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		int id = widgets.createWidget(CAWidgetPro2.class, R.layout.widget_pro2);
		tap(widgets.getViewFor(id), R.id.btnStartSmoke);
		View v = widgets.getViewFor(id);
		assertEquals("1", sql("SELECT count(*) FROM tbl_smoke"));
		assertEquals(app.getString(R.string.infoline_cigacount_today), text(v, R.id.txtMaininfoLine1));
		assertEquals("00:00", text(v, R.id.txtSmokeTime));
		for (int view : new int[] {R.id.btnStopSmoke, R.id.btnCancelSmoke, R.id.txtSmokeTime}) assertEquals(View.VISIBLE, visibility(v, view));
		for (int view : new int[] {R.id.btnStartSmoke, R.id.btnQuickSmoke}) assertEquals(View.GONE, visibility(v, view));

		// 95 seconds later the tick counts them
		ReflectionHelpers.setStaticField(CAWidgetPro2.class, "startSmokeTime", System.currentTimeMillis() / 1000 - 95);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		v = widgets.getViewFor(id);
		assertEquals("01:35", text(v, R.id.txtSmokeTime));
		assertEquals(app.getString(R.string.infoline_cigacount_today), text(v, R.id.txtMaininfoLine1));
		tap(v, R.id.btnStopSmoke);
		v = widgets.getViewFor(id);
		assertEquals(app.getString(R.string.msgTimeComplete), toast());
		assertEquals("1", sql("SELECT time_count FROM tbl_user"));
		assertTrue(Math.abs(Integer.parseInt(sql("SELECT time FROM tbl_user")) - 95) <= 1);
		// line 5: one smoke lasts
		assertEquals("1m", text(v, R.id.txtMaininfoLine5Val));
		for (int view : new int[] {R.id.btnStartSmoke, R.id.btnQuickSmoke}) assertEquals(View.VISIBLE, visibility(v, view));
		for (int view : new int[] {R.id.btnStopSmoke, R.id.btnCancelSmoke, R.id.txtSmokeTime}) assertEquals(View.GONE, visibility(v, view));
		// the stopped timer ticks no more
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(Duration.ZERO, ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());

		// cancelled: the smoke stays, its length is not kept
		tap(v, R.id.btnStartSmoke);
		tap(widgets.getViewFor(id), R.id.btnCancelSmoke);
		v = widgets.getViewFor(id);
		assertEquals(app.getString(R.string.msgTimeUnComplete), toast());
		assertEquals(View.VISIBLE, visibility(v, R.id.btnStartSmoke));
		// stopped before its first second: not kept either
		tap(v, R.id.btnStartSmoke);
		tap(widgets.getViewFor(id), R.id.btnStopSmoke);
		assertEquals(app.getString(R.string.msgTimeUnComplete), toast());
		assertEquals("3", sql("SELECT count(*) FROM tbl_smoke"));
		assertEquals("1", sql("SELECT time_count FROM tbl_user"));

		// the last widget removed while the timer runs: its tick goes, whichever instance is told
		tap(widgets.getViewFor(id), R.id.btnStartSmoke);
		new CAWidgetPro2().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(Duration.ZERO, ShadowLooper.shadowMainLooper().getNextScheduledTaskTime());
		ReflectionHelpers.setStaticField(CAWidgetPro2.class, "timerActive", false);
	}

	/** The alarm set for this receiver; fired when fire is true. */
	private static ShadowAlarmManager.ScheduledAlarm alarm(Class<? extends BroadcastReceiver> receiver, boolean fire) {
		ShadowAlarmManager alarms = Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			if (Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
				if (fire) {
					alarms.fireAlarm(a);
					ShadowLooper.idleMainLooper();
				}
				return a;
			}
		}
		return null;
	}

	@Test
	public void alarmsRedrawThePlacedWidgetsWhileTheScreenIsOnOrAtUnlock() {
		View[] views = new View[WIDGETS.length];
		List<AppWidgetProvider> providers = new ArrayList<AppWidgetProvider>();
		for (int i = 0; i < WIDGETS.length; i++) {
			int id = widgets.createWidget(WIDGETS[i].provider, WIDGETS[i].layout);
			views[i] = widgets.getViewFor(id);
			// the first placed widget of its kind sets the alarm
			providers.add(widgets.getAppWidgetProviderFor(id));
			providers.get(i).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
			assertEquals(CAWidget.WIDGET_UPDATE_PERIOD, alarm(WIDGETS[i].alarm, false).interval);
		}
		// smoked from the main screen: the screen is off, the alarms leave the widgets
		sql("INSERT INTO tbl_smoke (ciga, price, cage) VALUES ('Camel', 5, 20)");
		PowerManager pm = app.getSystemService(PowerManager.class);
		Shadows.shadowOf(pm).setIsInteractive(false);
		for (int i = 0; i < WIDGETS.length; i++) {
			alarm(WIDGETS[i].alarm, true);
			assertEquals("0", text(views[i], WIDGETS[i].count));
		}
		// the unlock redraws them all
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < WIDGETS.length; i++) assertEquals("1", text(views[i], WIDGETS[i].count));
		// with the screen on each alarm redraws its widget
		Shadows.shadowOf(pm).setIsInteractive(true);
		sql("INSERT INTO tbl_smoke (ciga, price, cage) VALUES ('Camel', 5, 20)");
		for (int i = 0; i < WIDGETS.length; i++) {
			alarm(WIDGETS[i].alarm, true);
			assertEquals("2", text(views[i], WIDGETS[i].count));
		}
		// the last one removed stops its alarm
		for (int i = 0; i < WIDGETS.length; i++) {
			providers.get(i).onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
			assertNull(alarm(WIDGETS[i].alarm, false));
		}
	}
}
