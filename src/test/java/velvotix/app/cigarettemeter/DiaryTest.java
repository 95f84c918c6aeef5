/*
 * Exercises the smoking records end to end: one smoke at a past moment, several spread over
 * yesterday or today, editing and deleting from the diary list, stepping the diary between the
 * registration day and today, and rejecting bad counts. Helpers backdate the user's registration,
 * read tbl_smoke dates and the diary list's adapter rows, and carry an intent started for a result
 * into its target screen and that screen's result back to the caller. Every activity here opens
 * the same database, so the rows one screen writes are what the next screen reads.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

	@Before
	public void cigarettes() {
		// Tests below pick Winston at spinner position 1 and expect the prices 5 and 4 given here.
		MainActivityTest.addUserCiga("Camel", 0.8f, 10f, 20, 5f);
		MainActivityTest.addUserCiga("Winston", 0.5f, 6f, 25, 4f);
	}

	/** "yyyy-MM-dd" of this many days ago. */
	private static String day(int ago) {
		Calendar cal = Calendar.getInstance();
		// The count runs back from the device clock, so day(0) is today and day(1) is yesterday.
		cal.add(Calendar.DAY_OF_MONTH, -ago);
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
	}

	/** The user registered this many days ago. */
	private static void registered(int ago) {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues cv = new ContentValues();
		// The time is 10:00 on that day; the diary's earliest day and the period choices depend on
		// this date.
		cv.put("created", day(ago) + " 10:00:00");
		db.update("tbl_user", cv, "id = 1", null);
		db.close();
	}

	private static String[] dates(BaseActivity a) {
		// Dates are stored as "yyyy-MM-dd HH:mm:ss" text, so sorting them as strings sorts them by
		// time.
		Cursor c = a.db.rawQuery("SELECT date FROM tbl_smoke ORDER BY date", null);
		String[] res = new String[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) res[i] = c.getString(0);
		c.close();
		return res;
	}

	@SuppressWarnings("unchecked")
	private static String row(DiaryActivity d, int i) {
		// Each adapter item is a map; joining "time" and "name" gives strings such as "07:30
		// Winston".
		Map<String, Object> m = (Map<String, Object>) ((ListView) d.findViewById(R.id.diaryListView)).getAdapter().getItem(i);
		return m.get("time") + " " + m.get("name");
	}

	private static int rows(DiaryActivity d) {
		return ((ListView) d.findViewById(R.id.diaryListView)).getAdapter().getCount();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Starts the screen that a started for a result. The intent goes through a parcel as on a
	 * device, so two extras holding one array arrive as two arrays.
	 */
	private static <T extends Activity> T answer(Activity a, Class<T> cls) {
		// Fails the test if the next screen started for a result is not the expected class.
		ShadowActivity.IntentForResult started = Shadows.shadowOf(a).getNextStartedActivityForResult();
		assertEquals(cls.getName(), started.intent.getComponent().getClassName());
		Parcel p = Parcel.obtain();
		// The parcel is rewound before reading and recycled once the copy is made.
		started.intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return Robolectric.buildActivity(cls, delivered).setup().get();
	}

	private static void handBack(Activity from, Activity to) {
		ShadowActivity sf = Shadows.shadowOf(from);
		Intent in = new Intent(RuntimeEnvironment.getApplication(), from.getClass());
		// Delivers the finished screen's code and data to the caller's onActivityResult, as the
		// system does when a screen started for a result finishes.
		Shadows.shadowOf(to).receiveResult(in, sf.getResultCode(), sf.getResultIntent());
	}

	@Test
	public void mainScreenOpensSeveralSmokesAndTheDiaryWhichHasItsOwnLauncherEntry() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.btnNavAddciga).performClick();
		assertEquals(CustomSmokeActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		main.findViewById(R.id.txtDiaryLabel).performClick();
		assertEquals(DiaryActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// The package's launcher entries must include the DiaryIconAlias, labelled with the
		// diaryIconAlias string.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(main.getPackageName());
		boolean found = false;
		for (ResolveInfo ri : main.getPackageManager().queryIntentActivities(launcher, 0)) {
			if (ri.activityInfo.name.endsWith(".DiaryIconAlias")) {
				found = true;
				assertEquals(main.getString(R.string.diaryIconAlias), ri.loadLabel(main.getPackageManager()).toString());
			}
		}
		assertTrue(found);
	}

	@Test
	public void oneSmokeAtAPastMomentShowsInTheDiaryOfItsDayPickedWithDateActivityAndInTheTotal() {
		// Registration ten days back puts the chosen day, three days ago, inside the user's
		// period.
		registered(10);
		AddOneSmokeActivity add = Robolectric.buildActivity(AddOneSmokeActivity.class).setup().get();
		// The array holds the month counted from 1, while DatePicker counts from 0, hence the
		// minus one.
		int[] d = add.getDateFromStringToArrayInt(day(3));
		((DatePicker) add.findViewById(R.id.datePicker1)).updateDate(d[0], d[1] - 1, d[2]);
		((TimePicker) add.findViewById(R.id.timePicker1)).setCurrentHour(7);
		((TimePicker) add.findViewById(R.id.timePicker1)).setCurrentMinute(30);
		((Spinner) add.findViewById(R.id.spnCigaList)).setSelection(1);
		// Confirming stores one row for Winston at 07:30 on that day, with price 4 and manual set
		// to 1, and finishes the screen with RESULT_OK.
		add.findViewById(R.id.btnCustomSmokeComplete).performClick();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(add).getResultCode());
		assertTrue(add.isFinishing());
		Cursor c = add.db.rawQuery("SELECT date, ciga, price, manual FROM tbl_smoke", null);
		c.moveToFirst();
		assertEquals(day(3) + " 07:30:00", c.getString(0));
		assertEquals("Winston", c.getString(1));
		assertEquals(4f, c.getFloat(2), 0.001f);
		assertEquals(1, c.getInt(3));
		c.close();

		// The diary opens on today, which has no smoke, so the list is empty and the no-data text
		// shows.
		DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class).setup().get();
		assertEquals(0, rows(diary));
		assertEquals(View.VISIBLE, diary.findViewById(R.id.txtDiaryNoData).getVisibility());
		diary.findViewById(R.id.btnDiaryDate).performClick();
		// The date button asks DateActivity for a single day, starting from today.
		DateActivity pick = answer(diary, DateActivity.class);
		assertTrue(pick.getIntent().getBooleanExtra("single_date", false));
		assertArrayEquals(day(0).split("-"), pick.getIntent().getStringArrayExtra("start_date"));
		((DatePicker) pick.findViewById(R.id.dtpDateStart)).updateDate(d[0], d[1] - 1, d[2]);
		pick.findViewById(R.id.btnPeriodComplete).performClick();
		// Handing the picked day back reloads the list for that day and writes the day on the
		// button in the dateFormat string.
		handBack(pick, diary);
		assertEquals(1, rows(diary));
		assertEquals("07:30 Winston", row(diary, 0));
		assertEquals(View.GONE, diary.findViewById(R.id.txtDiaryNoData).getVisibility());
		assertEquals(diary.getDateInFormat(day(3), diary.getString(R.string.dateFormat)), text(diary, R.id.btnDiaryDate));

		// the first line shows the total
		ContentValues cv = new ContentValues();
		cv.put("interface_id", 1);
		diary.db.update("tbl_interface", cv, "position = 1", null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("1", text(main, R.id.txtMaininfoLine1Val));
	}

	@Test
	public void severalSmokesLandSpreadOverYesterdayOrTodayAndTheMainScreenCountsThemOnReturn() {
		registered(5);
		// The controller is kept so the main screen can be paused and resumed after the other
		// screens have written.
		ActivityController<MainActivity> ctrl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = ctrl.get();
		main.findViewById(R.id.btnNavAddciga).performClick();
		Intent started = Shadows.shadowOf(main).getNextStartedActivity();

		CustomSmokeActivity yesterday = Robolectric.buildActivity(CustomSmokeActivity.class, started).setup().get();
		Spinner period = (Spinner) yesterday.findViewById(R.id.spnPeriod);
		// With registration five days ago the period spinner offers two choices, and position 1 is
		// yesterday.
		assertEquals(2, period.getCount());
		period.setSelection(1);
		((NumberPicker) yesterday.findViewById(R.id.nmpCigaNumber)).setValue(3);
		// Three cigarettes are entered for yesterday.
		yesterday.findViewById(R.id.btnCustomSmokeComplete).performClick();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(yesterday).getResultCode());
		// 16 hours before midnight split in four: 20:00, 16:00 and 12:00 yesterday
		assertArrayEquals(new String[] {day(1) + " 12:00:00", day(1) + " 16:00:00", day(1) + " 20:00:00"}, dates(yesterday));

		// Built again from the same intent, the spinner stays on its first choice, which is today.
		CustomSmokeActivity today = Robolectric.buildActivity(CustomSmokeActivity.class, started).setup().get();
		((NumberPicker) today.findViewById(R.id.nmpCigaNumber)).setValue(4);
		today.findViewById(R.id.btnCustomSmokeComplete).performClick();
		String[] all = dates(today);
		assertEquals(7, all.length);
		// The four new times all fall on today, and each one is later than the one before.
		for (int i = 3; i < 7; i++) {
			assertTrue(all[i], all[i].startsWith(day(0)));
			if (i > 3) assertTrue(all[i].compareTo(all[i - 1]) > 0);
		}

		// Pausing and resuming makes the main screen reread its lines, so it shows the new count.
		ctrl.pause().resume();
		// line 1 is today's count
		assertEquals("4", text(main, R.id.txtMaininfoLine1Val));
		DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class).setup().get();
		assertEquals(4, rows(diary));
		// One step back shows yesterday's three smokes, earliest first.
		diary.findViewById(R.id.btnDiaryPrev).performClick();
		assertEquals(3, rows(diary));
		assertEquals("12:00 Camel", row(diary, 0));
		assertEquals("20:00 Camel", row(diary, 2));
	}

	@Test
	public void aDiarySmokeIsEditedThroughAddOneSmokeAndDeletedAfterTheQuestion() {
		// Stores one Camel smoke at 00:10 today through the main screen's own record method.
		Robolectric.buildActivity(MainActivity.class).setup().get().setSmokeRecord("Camel", day(0) + " 00:10:00");
		DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class).setup().get();
		assertEquals(1, rows(diary));
		// The row buttons stay hidden until a row is clicked.
		assertEquals(View.GONE, diary.findViewById(R.id.dItem_btnEdit).getVisibility());

		ListView list = (ListView) diary.findViewById(R.id.diaryListView);
		Shadows.shadowOf(list).performItemClick(0);
		assertEquals(View.VISIBLE, diary.findViewById(R.id.dItem_btnEdit).getVisibility());
		diary.findViewById(R.id.dItem_btnEdit).performClick();
		AddOneSmokeActivity edit = answer(diary, AddOneSmokeActivity.class);
		// Opened for editing, the screen shows the edit label and is prefilled with the row's
		// cigarette and minute.
		assertEquals(diary.getString(R.string.addOneSmokeEdit_label), text(edit, R.id.txtCustomSmoke_label));
		assertEquals("Camel", ((Spinner) edit.findViewById(R.id.spnCigaList)).getSelectedItem());
		TimePicker time = (TimePicker) edit.findViewById(R.id.timePicker1);
		assertEquals(10, (int) time.getCurrentMinute());
		time.setCurrentMinute(5);
		((Spinner) edit.findViewById(R.id.spnCigaList)).setSelection(1);
		edit.findViewById(R.id.btnCustomSmokeComplete).performClick();
		handBack(edit, diary);

		// A single row with the new minute, the new cigarette and that cigarette's price shows
		// that the edit updated the row in place.
		Cursor c = diary.db.rawQuery("SELECT date, ciga, price, count(*) FROM tbl_smoke", null);
		c.moveToFirst();
		assertEquals(day(0) + " 00:05:00", c.getString(0));
		assertEquals("Winston", c.getString(1));
		assertEquals(4f, c.getFloat(2), 0.001f);
		assertEquals(1, c.getInt(3));
		c.close();
		assertEquals("00:05 Winston", row(diary, 0));
		// After the edit the row is no longer selected, so delete stays hidden until the next
		// click.
		assertEquals(View.GONE, diary.findViewById(R.id.dItem_btnDelete).getVisibility());

		Shadows.shadowOf(list).performItemClick(0);
		diary.findViewById(R.id.dItem_btnDelete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the deletion and the list refresh finish before the checks.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, dates(diary).length);
		assertEquals(0, rows(diary));
		assertEquals(View.VISIBLE, diary.findViewById(R.id.txtDiaryNoData).getVisibility());
	}

	@Test
	public void diaryMovesDayByDayBetweenTheRegistrationDayAndTodayAndAddsToTheShownDay() {
		// With registration two days ago the diary starts on today, so next is disabled and
		// previous is enabled.
		registered(2);
		DiaryActivity diary = Robolectric.buildActivity(DiaryActivity.class).setup().get();
		View prev = diary.findViewById(R.id.btnDiaryPrev), next = diary.findViewById(R.id.btnDiaryNext);
		String format = diary.getString(R.string.dateFormat);
		assertFalse(next.isEnabled());
		assertTrue(prev.isEnabled());
		diary.findViewById(R.id.btnDiaryAdd).performClick();
		Intent add = Shadows.shadowOf(diary).getNextStartedActivity();
		// Adding from today's diary passes no "in_date" extra.
		assertNull(add.getIntArrayExtra("in_date"));

		prev.performClick();
		prev.performClick();
		assertEquals(diary.getDateInFormat(day(2), format), text(diary, R.id.btnDiaryDate));
		// Two steps back reach the registration day, where previous is disabled.
		assertFalse(prev.isEnabled());
		assertTrue(next.isEnabled());
		diary.findViewById(R.id.btnDiaryAdd).performClick();
		add = Shadows.shadowOf(diary).getNextStartedActivity();
		assertArrayEquals(diary.getDateFromStringToArrayInt(day(2)), add.getIntArrayExtra("in_date"));
		// From a past day the add screen gets that day and a time of 12:00.
		assertArrayEquals(new int[] {12, 0}, add.getIntArrayExtra("in_time"));

		next.performClick();
		assertEquals(diary.getDateInFormat(day(1), format), text(diary, R.id.btnDiaryDate));
		assertTrue(prev.isEnabled() && next.isEnabled());
	}

	@Test
	public void aZeroOrTooLargeNumberOfCigarettesGivesItsDialogAndStoresNothing() {
		CustomSmokeActivity a = Robolectric.buildActivity(CustomSmokeActivity.class).setup().get();
		// on the registration day only today is offered
		assertEquals(1, ((Spinner) a.findViewById(R.id.spnPeriod)).getCount());
		NumberPicker number = (NumberPicker) a.findViewById(R.id.nmpCigaNumber);
		// Widening the picker's bounds lets the test enter 0 and 41.
		number.setMinValue(0);
		number.setValue(0);
		a.findViewById(R.id.btnCustomSmokeComplete).performClick();
		// Zero cigarettes shows dialog11text; the dialog is dismissed before the next try.
		assertEquals(a.getString(R.string.dialog11text), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		number.setMaxValue(41);
		number.setValue(41);
		a.findViewById(R.id.btnCustomSmokeComplete).performClick();
		// Forty-one cigarettes shows dialog12text with 40 filled in as the limit.
		assertEquals(String.format(a.getString(R.string.dialog12text), 40), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(a.isFinishing());
		// Neither attempt finishes the screen or writes a row.
		assertEquals(0, dates(a).length);
	}

	@Test
	public void offsetRecordsCountMinutesFromMidnightOfToday() {
		CustomSmokeActivity a = Robolectric.buildActivity(CustomSmokeActivity.class).setup().get();
		// Offsets are minutes from today's midnight: +540 is 09:00 today and -240 is 20:00
		// yesterday, and the call returns true.
		assertTrue(a.setSmokeRecord("Camel", new String[] {"+540", "-240"}));
		assertArrayEquals(new String[] {day(1) + " 20:00:00", day(0) + " 09:00:00"}, dates(a));
		// A name that was not added in the setup returns false and adds nothing, so two rows
		// remain.
		assertFalse(a.setSmokeRecord("Nobody's", new String[] {"+60", "+120"}));
		assertEquals(2, dates(a).length);
	}
}
