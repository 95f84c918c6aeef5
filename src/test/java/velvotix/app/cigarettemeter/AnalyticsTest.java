package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

	/** Positions in the period list. */
	private static final int TODAY = 0, DAYS7 = 2, WEEK = 4, ALL = 6, YESTERDAY = 7, CUSTOM = 10;

	@Before
	public void setUp() {
		// the tasks run on the calling thread; their results wait for the looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		BaseApp.getGaTracker().getHits().clear();
	}

	/** The errors the screen and its charts reported to analytics. */
	private static List<String> errors() {
		List<String> res = new ArrayList<String>();
		for (Map<String, String> hit : BaseApp.getGaTracker().getHits()) {
			if ("exception".equals(hit.get(Fields.HIT_TYPE))) res.add(hit.get(Fields.EX_DESCRIPTION));
		}
		return res;
	}

	/** "yyyy-MM-dd" of this many days ago. */
	private static String day(int ago) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, -ago);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
	}

	/** A smoke as the app stores it; date null for now. */
	private static void smoke(SQLiteDatabase db, String ciga, String date, int manual) {
		boolean camel = ciga.equals("Camel");
		ContentValues cv = new ContentValues();
		cv.put("ciga", ciga);
		cv.put("nicotine", camel ? 0.8f : 0.5f);
		cv.put("tar", camel ? 10f : 6f);
		cv.put("cage", camel ? 20 : 25);
		cv.put("price", camel ? 5f : 4f);
		if (date != null) cv.put("date", date);
		cv.put("manual", manual);
		db.insert("tbl_smoke", null, cv);
	}

	/**
	 * Two brands over several days: 2 Camel now; yesterday 1 Camel at 10:00, 2 Winston at 12:00
	 * (added by hand) and 13:00; 2 Winston 3 days ago at 09:00 and 10:30; 1 Camel 10 days ago
	 * and 1 Winston 40 days ago, at 12:00.
	 */
	private static void smokes() {
		MainActivityTest.addUserCiga("Camel", 0.8f, 10f, 20, 5f);
		MainActivityTest.addUserCiga("Winston", 0.5f, 6f, 25, 4f);
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		smoke(db, "Camel", null, 0);
		smoke(db, "Camel", null, 0);
		smoke(db, "Camel", day(1) + " 10:00:00", 0);
		smoke(db, "Winston", day(1) + " 12:00:00", 1);
		smoke(db, "Winston", day(1) + " 13:00:00", 0);
		smoke(db, "Winston", day(3) + " 09:00:00", 0);
		smoke(db, "Winston", day(3) + " 10:30:00", 0);
		smoke(db, "Camel", day(10) + " 12:00:00", 0);
		smoke(db, "Winston", day(40) + " 12:00:00", 0);
		db.close();
	}

	private static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	private static AnalyticsActivity open() {
		AnalyticsActivity a = Robolectric.buildActivity(AnalyticsActivity.class).setup().get();
		idle();
		return a;
	}

	private static AnalyticsActivity choose(AnalyticsActivity a, int position) {
		((Spinner) a.findViewById(R.id.spnPeriod)).setSelection(position);
		idle();
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int[] bars(AnalyticsActivity a) {
		return ReflectionHelpers.getField(a.findViewById(R.id.cigaChart), "data");
	}

	private static int[] sectors(AnalyticsActivity a) {
		return ReflectionHelpers.getField(a.findViewById(R.id.cigaRoundChart), "sector");
	}

	private static int sum(int[] bars) {
		int s = 0;
		for (int b : bars) s += b;
		return s;
	}

	@Test
	public void mainScreenOpensAnalyticsWhichHasItsOwnLauncherEntry() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnNavAnalytics).performClick();
		assertEquals(AnalyticsActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(main.getPackageName());
		boolean found = false;
		for (ResolveInfo ri : main.getPackageManager().queryIntentActivities(launcher, 0)) {
			if (ri.activityInfo.name.endsWith(".AnalyticsIconAlias")) {
				found = true;
				assertEquals(main.getString(R.string.analyticsIconAlias), ri.loadLabel(main.getPackageManager()).toString());
			}
		}
		assertTrue(found);
	}

	@Test
	public void eachPeriodShowsItsFiguresAndChartsAndIsKeptForNextTime() {
		smokes();
		AnalyticsActivity a = open();
		// today: 2 Camel of 20 at 5 a pack, 5 minutes each while none was timed
		assertEquals(View.GONE, a.findViewById(R.id.btnPeriod).getVisibility());
		assertEquals("2", text(a, R.id.txtStatCigaCountVal));
		assertEquals("1.6", text(a, R.id.txtStatNicotineVal));
		assertEquals("20.0", text(a, R.id.txtStatTarVal));
		assertEquals(a.getString(R.string.value_mg), text(a, R.id.txtStatTarVal_dop));
		assertEquals("0.50", text(a, R.id.txtStatMoneyVal));
		assertEquals("USD", text(a, R.id.txtStatMoneyVal_dop));
		assertEquals("10m", text(a, R.id.txtStatTimeVal));
		assertEquals("0", text(a, R.id.txtStatMarkCountVal));
		assertEquals("5m", text(a, R.id.txtStatMeanTimeVal));
		// today by the hour, up to the hour now, which holds both
		int[] today = bars(a);
		assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1, today.length);
		assertEquals(2, today[today.length - 1]);
		assertArrayEquals(new int[] {2}, sectors(a));
		// all the time: the interval of the days with two smokes or more (3h + 1h30 + 0 over 4 gaps),
		// the longest pause (from 40 to 10 days ago), the day of the first smoke, before the
		// registration
		assertEquals("1h 7m", text(a, R.id.txtStatSmokeIntervalVal));
		assertTrue(text(a, R.id.txtStatLastSmokeTimeVal).endsWith("s"));
		assertEquals("30d 0h 0m", text(a, R.id.txtStatMaxNoSmokeTimeVal));
		assertEquals("0", text(a, R.id.txtStatNoSmokeCountVal));
		assertEquals(a.getDateInFormat(day(40), a.getString(R.string.dateFormat)), text(a, R.id.txtStatStartStatisticsVal));

		// yesterday: 1 Camel and 2 Winston, one added by hand, by the hour
		choose(a, YESTERDAY);
		assertEquals("3", text(a, R.id.txtStatCigaCountVal));
		assertEquals("1.8", text(a, R.id.txtStatNicotineVal));
		assertEquals("22.0", text(a, R.id.txtStatTarVal));
		assertEquals("0.57", text(a, R.id.txtStatMoneyVal));
		assertEquals("1", text(a, R.id.txtStatMarkCountVal));
		int[] yesterday = bars(a);
		assertEquals(24, yesterday.length);
		assertEquals(1, yesterday[10]);
		assertEquals(1, yesterday[12]);
		assertEquals(1, yesterday[13]);
		assertArrayEquals(new int[] {2, 1}, sectors(a));

		// the last 7 days by the day: 3 days with smoking of 7
		choose(a, DAYS7);
		assertEquals("7", text(a, R.id.txtStatCigaCountVal));
		assertArrayEquals(new int[] {0, 0, 0, 2, 0, 3, 2}, bars(a));
		assertEquals("1.0", text(a, R.id.txtStatAverageCigaWithVal));
		assertEquals("2.33", text(a, R.id.txtStatAverageCigaWithoutVal));

		// all the time by the month, Winston first in the round chart
		choose(a, ALL);
		assertEquals("9", text(a, R.id.txtStatCigaCountVal));
		assertEquals(9, sum(bars(a)));
		assertArrayEquals(new int[] {5, 4}, sectors(a));
		assertEquals("Winston", ReflectionHelpers.<String[]>getField(a.findViewById(R.id.cigaRoundChart), "label")[0]);

		// in every period the bars add up to its count
		for (int i = 0; i < CUSTOM; i++) {
			choose(a, i);
			assertEquals(text(a, R.id.txtStatCigaCountVal), Integer.toString(sum(bars(a))));
		}

		// the period chosen last comes back
		choose(a, ALL);
		assertEquals(ALL, ((Spinner) open().findViewById(R.id.spnPeriod)).getSelectedItemPosition());
		assertEquals(new ArrayList<String>(), errors());
	}

	@Test
	public void customDatesArePickedInDateActivityEitherWayRound() {
		smokes();
		AnalyticsActivity a = choose(open(), CUSTOM);
		// at first the last 7 days, today included
		TextView btn = (TextView) a.findViewById(R.id.btnPeriod);
		assertEquals(View.VISIBLE, btn.getVisibility());
		assertEquals("7", text(a, R.id.txtStatCigaCountVal));
		btn.performClick();
		Intent picker = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(DateActivity.class.getName(), picker.getComponent().getClassName());
		assertArrayEquals(day(6).split("-"), picker.getStringArrayExtra("start_date"));
		assertArrayEquals(day(0).split("-"), picker.getStringArrayExtra("end_date"));

		// from yesterday back to 3 days ago: the days are put in order
		Intent result = new Intent().putExtra("start_date", day(1).split("-")).putExtra("end_date", day(3).split("-"));
		Shadows.shadowOf(a).receiveResult(picker, Activity.RESULT_OK, result);
		idle();
		String fmt = a.getString(R.string.dateFormat);
		assertEquals(a.getDateInFormat(day(3), fmt) + " - " + a.getDateInFormat(day(1), fmt), btn.getText().toString());
		assertEquals("5", text(a, R.id.txtStatCigaCountVal));
		assertArrayEquals(new int[] {2, 0, 3}, bars(a));
		assertArrayEquals(new int[] {4, 1}, sectors(a));
		assertEquals(new ArrayList<String>(), errors());
	}

	@Test
	public void anEmptyPeriodShowsNoughtsAndTheHelpSaysWhyThereIsNoInterval() {
		AnalyticsActivity a = choose(open(), WEEK);
		assertEquals("0", text(a, R.id.txtStatCigaCountVal));
		assertEquals("0.00", text(a, R.id.txtStatMoneyVal));
		assertEquals("0s", text(a, R.id.txtStatTimeVal));
		assertEquals("0.0", text(a, R.id.txtStatAverageCigaWithVal));
		assertEquals("0", text(a, R.id.txtStatAverageCigaWithoutVal));
		assertEquals(0, sum(bars(a)));
		assertNull(sectors(a));
		assertEquals("?", text(a, R.id.txtStatSmokeIntervalVal));
		assertEquals("?", text(a, R.id.txtStatLastSmokeTimeVal));
		assertEquals("0s", text(a, R.id.txtStatMaxNoSmokeTimeVal));
		assertEquals(View.GONE, a.findViewById(R.id.layStatTask1a).getVisibility());

		a.findViewById(R.id.imgStatSmokeInterval).performClick();
		TextView help = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textView1);
		assertEquals(a.getString(R.string.helperDialog_infoline10a), help.getText().toString());
		assertEquals(new ArrayList<String>(), errors());
	}

	@Test
	public void theTaskLinesShowWhileTheirTasksRun() {
		smokes();
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// task 1: 10 a day from today; task 3: quit in 1 day 23 hours 30 minutes
		ContentValues cv = new ContentValues();
		cv.put("task_id", 1);
		cv.put("task", 10);
		db.insert("tbl_task", null, cv);
		cv.put("task_id", 3);
		cv.put("task", System.currentTimeMillis() / 1000 + 2 * 86400 - 1800);
		db.insert("tbl_task", null, cv);
		// task 2 paused by task 4 in this hour: no countdown, its lines hide, task 3's stays
		cv.put("task_id", 2);
		cv.put("task", 60);
		db.insert("tbl_task", null, cv);
		int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
		cv.put("task_id", 4);
		cv.put("task", hour);
		cv.put("discr", (hour + 1) % 24);
		cv.put("unit", 1);
		db.insert("tbl_task", null, cv);
		db.close();
		AnalyticsActivity a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layStatTask1a).getVisibility());
		assertEquals("10", text(a, R.id.txtStatTask1aVal));
		// 2 smoked today
		assertEquals("8", text(a, R.id.txtStatTask1bVal));
		assertEquals(View.GONE, a.findViewById(R.id.layStatTask2a).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layStatTask3).getVisibility());
		assertTrue(text(a, R.id.txtStatTask3Val).startsWith("1d 23h"));
	}

	/** Sets the hour the user's day begins at and the first day of the week (0 Sunday, 1 Monday). */
	private static void settings(int dayHour, int weekStart) {
		DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication());
		dh.setValue("user_day", Integer.toString(dayHour));
		dh.setValue("start_week_day", Integer.toString(weekStart));
		dh.db.close();
	}

	@Test
	public void daysBeginAtTheUsersHourAndWeeksOnTheChosenDay() {
		MainActivityTest.addUserCiga("Camel", 0.8f, 10f, 20, 5f);
		settings(4, 0);
		// the user's today began at 4 o'clock of this date
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR_OF_DAY, -4);
		String userToday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
		cal.add(Calendar.DATE, -1);
		String userYesterday = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		// the day before yesterday's night, yesterday at 5, and yesterday's night
		smoke(db, "Camel", userYesterday + " 02:00:00", 0);
		smoke(db, "Camel", userYesterday + " 05:00:00", 0);
		smoke(db, "Camel", userToday + " 03:00:00", 0);
		db.close();

		AnalyticsActivity a = choose(open(), YESTERDAY);
		assertEquals("2", text(a, R.id.txtStatCigaCountVal));
		int[] hours = bars(a);
		assertEquals(24, hours.length);
		assertEquals(1, hours[1]);
		assertEquals(1, hours[23]);
		// two smokes of one user day, 22 hours apart
		assertEquals("22h 0m", text(a, R.id.txtStatSmokeIntervalVal));

		// this week by the day from Sunday, named on the chart
		choose(a, WEEK);
		String[] days = ReflectionHelpers.getField(a.findViewById(R.id.cigaChart), "axisX_lbl");
		assertEquals(BaseActivity.getWeekName(0), days[0]);
		cal.add(Calendar.DATE, 1);
		assertEquals(cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + 1, days.length);
		assertEquals(new ArrayList<String>(), errors());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theBrandChartShowsAsManyLegendRowsAsFitItsHeight() {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		for (int i = 1; i <= 8; i++) smoke(db, "Brand " + i, null, 0);
		db.close();
		AnalyticsActivity a = open();
		VelvotixRoundChart chart = a.findViewById(R.id.cigaRoundChart);
		String[] legend = ReflectionHelpers.getField(chart, "label");
		int row = ReflectionHelpers.<Integer>getField(chart, "labelHeight") + 8;
		assertTrue(legend.length + " rows of " + row, legend.length * row <= chart.getHeight() - 20);
		assertEquals(legend.length, sectors(a).length);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "xxxhdpi")
	public void theChartsBearNoughtsANamelessBrandANarrowViewAndALongAverage() {
		AnalyticsActivity a = open();
		VelvotixRoundChart round = a.findViewById(R.id.cigaRoundChart);
		Canvas canvas = new Canvas(Bitmap.createBitmap(round.getWidth(), round.getHeight(), Bitmap.Config.ARGB_8888));
		// nothing smoked of either brand: the empty disc
		round.initChart(new String[] {"0", "0"}, new String[] {"Camel", "Winston"});
		assertNull(sectors(a));
		// a brand imported without a name
		round.initChart(new String[] {"3", "1"}, new String[] {"", "Winston"});
		round.draw(canvas);
		// a view narrower than one letter of the legend
		round.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		round.initChart(new String[] {"1"}, new String[] {"Winston"});
		assertEquals("...", ReflectionHelpers.<String[]>getField(round, "label")[0]);
		// an average over more days than the chart has
		VelvotixChart bars = a.findViewById(R.id.cigaChart);
		bars.initChart(new String[] {"1", "2", "3", "4"}, new String[] {"1", "2", "3", "4"}, 7, 0, false);
		bars.draw(canvas);
		assertArrayEquals(new int[] {1, 2, 3, 4}, bars(a));
	}
}
