package velvotix.app.cigarettemeter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import billing.BillingStore;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.io.IOException;
import java.text.DateFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the app's screens: the database connection, the settings, dates and formats, and the
 * analytics calls. The data work itself is DataHelper's, shared with the widgets and services.
 */
public class BaseActivity extends Activity {
	
	/** The pro version was bought: read from the store when a screen starts. */
	public static boolean advertOff = false;
	/** The app is in no-smoke mode: read when a screen starts. */
	public static boolean noSmokeModeStatic = false;
	/** The user's cigarettes changed: the main screen reloads its list. */
	public static boolean mainCigaListMustRefresh = false;
	/** 0 when the week starts on Sunday, 1 on Monday. */
	public static int startWeekDay = 1;
	
	protected DataHelper dHelper;
	protected SQLiteDatabase db;
	/** Registration date of the user, "yyyy-MM-dd HH:mm:ss". */
	protected String appRegDate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		openDB();
		noSmokeModeStatic = getNoSmokeMode();
		startWeekDay = getStartWeekDay();
		appRegDate = dHelper.getUserField("created");
		advertOff = dHelper.getProversionStatus() == 1;
	}
	
	@Override
	protected void onDestroy() {
		if (isConnectOpened()) db.close();
		super.onDestroy();
	}
	
	/** Opens the connection unless it is open. */
	protected void openDB() {
		if (!isConnectOpened()) {
			dHelper = new DataHelper(this);
			db = dHelper.db;
		}
	}
	
	protected boolean isConnectOpened() {
		return db != null && db.isOpen();
	}
	
	// ===========================================================
	// Analytics
	// ===========================================================
	
	protected void sendGAEvent(String category, String action, String label, String value, long count) {
		Tracker tracker = BaseApp.getGaTracker();
		if (tracker != null) {
			tracker.send(MapBuilder.createEvent(category, action, value == null ? label : label + ": " + value, count).build());
		}
	}
	
	protected void sendGASimpleExeption(String description, boolean fatal) {
		Tracker tracker = BaseApp.getGaTracker();
		if (tracker != null) {
			tracker.send(MapBuilder.createException(description, fatal).build());
		}
	}
	
	// ===========================================================
	// Cigarettes and smokes
	// ===========================================================
	
	/** Names of the user's cigarettes, sorted. */
	protected ArrayList<String> getUserCigaList() {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = db.query("tbl_usercigalist", new String[] {"name"}, null, null, null, null, "name");
		while (c.moveToNext()) list.add(c.getString(0));
		c.close();
		return list;
	}
	
	protected String getTempCiga() {
		return dHelper.getTempCiga();
	}
	
	protected String getBaseCiga() {
		return dHelper.getBaseCiga();
	}
	
	/** Stores one smoke of this cigarette now. */
	protected boolean setSmokeRecord(String ciga) {
		return dHelper.insertSmoke(ciga, null, false) >= 0;
	}
	
	// ===========================================================
	// Info lines
	// ===========================================================
	
	protected String[] getInterfaceData(int position) {
		return dHelper.getInterfaceData(position);
	}
	
	protected int getInterfaceLineId(int position) {
		return dHelper.getInterfaceLineId(position);
	}
	
	protected boolean getNoSmokeMode() {
		return dHelper.getNoSmokeMode();
	}
	
	// ===========================================================
	// Settings
	// ===========================================================
	
	protected int getStartWeekDay() {
		return dHelper.getStartWeekDay();
	}
	
	// ===========================================================
	// Dates and formats
	// ===========================================================
	
	/** Today as "yyyy-MM-dd". */
	protected String getCurrentDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
	}
	
	/** Now as "yyyy-MM-dd HH:mm:ss". */
	protected String getCurrentDatetime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}
	
	/** A "yyyy-MM-dd" date (the rest of a datetime is ignored) in the given format. */
	protected String getDateInFormat(String date, String format) {
		return reformat(date.length() > 10 ? date.substring(0, 10) : date, "yyyy-MM-dd", format);
	}
	
	/** A "yyyy-MM-dd HH:mm[:ss]" datetime in the given format. */
	protected String getDatetimeInFormat(String datetime, String format) {
		return reformat(datetime.substring(0, Math.min(16, datetime.length())), "yyyy-MM-dd HH:mm", format);
	}
	
	/** A datetime in the given format back as "yyyy-MM-dd HH:mm:ss". */
	protected String getDatetimeInSQLFormat(String datetime, String format) {
		return reformat(datetime, format, "yyyy-MM-dd HH:mm:ss");
	}
	
	/** Parses a date in one format and writes it in another; null when it does not parse. */
	private static String reformat(String date, String from, String to) {
		try {
			return new SimpleDateFormat(to, Locale.getDefault()).format(new SimpleDateFormat(from, Locale.getDefault()).parse(date));
		} catch (ParseException e) {
			return null;
		}
	}
	
	/** Whole days from the first "yyyy-MM-dd" date to the second. */
	protected int getDiffDate(String from, String to) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		try {
			long ms = f.parse(to.substring(0, 10)).getTime() - f.parse(from.substring(0, 10)).getTime();
			return (int) Math.round(ms / 86400000.0);
		} catch (ParseException e) {
			return 0;
		}
	}
	
	/** The registration moment in milliseconds. */
	protected long getAppRegTimestamp() {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(appRegDate).getTime();
		} catch (ParseException e) {
			return System.currentTimeMillis();
		}
	}
	
	/** "yyyy-MM-dd HH:mm[:ss]" as {year, month 1-12, day, hour, minute}. */
	protected int[] getDatetimeFromStringToArrayInt(String datetime) {
		int[] res = new int[5];
		if (datetime == null) return res;
		String[] parts = datetime.split("[- :]");
		for (int i = 0; i < 5; i++) res[i] = Integer.parseInt(parts[i]);
		return res;
	}
	
	/** Two digits: 7 gives "07". */
	protected String getStringDateFromInteger(int val) {
		return val < 10 ? "0" + val : Integer.toString(val);
	}
	
	protected String getStringDateFromInteger(Integer val) {
		return getStringDateFromInteger(val.intValue());
	}
	
	/** Seconds as days, hours and minutes, e.g. "1d 2h 5m". */
	protected int[] formatedTimeLong(long sec) {
		return dHelper.formatedTimeLong(sec);
	}
	
	protected int[] formatedTimeLong(int sec) {
		return dHelper.formatedTimeLong(sec);
	}
	
	protected String formatedTimeLong(int[] time) {
		return dHelper.formatedTimeLong(time);
	}
	
	/** Rounds to this many decimals. */
	protected static float round(float val, int decimals) {
		float p = (float) Math.pow(10, decimals);
		return Math.round(val * p) / p;
	}
	
	// ===========================================================
	// Help pages
	// ===========================================================
	
	/**
	 * Help page (1..26, in the order HelperActivity shows them) to its content number: the 1-based
	 * item of the arrays helpPagesLbl and helpPages, and the key under which the page is marked
	 * as shown, so the order of the pages can change without losing the marks.
	 */
	protected static final int[] HELP_PAGES_LIST = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
			15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26};
	
	/** The page of this content number was shown by the automatic help. */
	protected boolean isHelpPageShowing(int content) {
		return dHelper.getIntValue("helppage_shown_" + content, 0) == 1;
	}
	
	protected void setHelpPageShowing(int content) {
		dHelper.setValue("helppage_shown_" + content, "1");
	}
	
	/** The help opens by itself when the app starts: on until the user turns it off or every page was shown. */
	protected boolean getHelpPagesDisplay() {
		return dHelper.getIntValue("helppages_display", 1) == 1;
	}
	
	protected void setHelpPagesDisplay(boolean display) {
		dHelper.setValue("helppages_display", display ? "1" : "0");
	}
	
	/** The page last reached with next/prev, where the help opens by hand; 1 before that. */
	protected int getHelpPageLast() {
		return dHelper.getIntValue("helppage_last", 1);
	}
	
	protected void setHelpPageLast(int page) {
		dHelper.setValue("helppage_last", Integer.toString(page));
	}

	// ===========================================================
	// Export and import
	// ===========================================================
	
	/**
	 * The smokes for the CSV file, newest first, in the columns of EIActivity.COLUMN_NAME_*:
	 * row number, cigarette, nicotine, tar, pack size, pack price, date, added manually (0/1).
	 * The import keeps the date of the last row it reads as the earliest smoke.
	 */
	protected ArrayList<String[]> getStatsForExport() {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		Cursor c = db.query("tbl_smoke", new String[] {"ciga", "nicotine", "tar", "cage", "price", "date", "manual"},
				null, null, null, null, "date DESC, id DESC");
		while (c.moveToNext()) {
			String[] row = new String[8];
			row[0] = Integer.toString(c.getPosition() + 1);
			for (int i = 0; i < 7; i++) row[i + 1] = c.getString(i);
			rows.add(row);
		}
		c.close();
		return rows;
	}
	
	/** A plain decimal number: digits with an optional sign and fraction. */
	protected static boolean isNumeric(String val) {
		return val != null && val.matches("-?\\d+(\\.\\d+)?");
	}
	
	protected static boolean isNumericAndNotZero(String val) {
		return isNumeric(val) && Double.parseDouble(val) != 0;
	}
	
	/** The registration date of the user (tbl_user.created). */
	protected String getAppRegDate() {
		return dHelper.getUserField("created");
	}
	
	protected void setAppRegDate(String date) {
		if (dHelper.setUserField("created", date)) appRegDate = date;
	}

	// ===========================================================
	// Quitting
	// ===========================================================
	
	/** The data was reset: the main screen reads the no-smoke mode again. */
	public static boolean noSmokeInterfaceMustRefresh = false;
	
	/**
	 * The daily averages of the smoking so far, from the first smoke to now (one day at least):
	 * cigarettes, the days they cover, money, nicotine and tar. All 0 without smokes.
	 */
	protected float[] getDataForNosmokeMode() {
		Cursor c = db.rawQuery("SELECT count(*), max(1, julianday('now','localtime') - julianday(min(date))), total(price/cage), total(nicotine), total(tar) FROM tbl_smoke", null);
		float[] res = new float[5];
		if (c.moveToFirst() && c.getInt(0) > 0) {
			float days = c.getFloat(1);
			res[0] = c.getInt(0) / days;
			res[1] = days;
			for (int i = 2; i < 5; i++) res[i] = c.getFloat(i) / days;
		}
		c.close();
		return res;
	}
	
	/**
	 * Begins a no-smoke period at date ("yyyy-MM-dd HH:mm:ss", now when null) with the cigarettes,
	 * money, nicotine and tar a day it spares, turns the mode on and starts the checkpoint notices.
	 */
	protected boolean setNosmokeData(float cigaPerDay, float money, float nicotine, float tar, String date) {
		ContentValues cv = new ContentValues();
		if (date != null) cv.put("start_date", date);
		cv.put("ciga_in_hour", cigaPerDay / 24);
		cv.put("money_in_hour", money / 24);
		cv.put("nicotine_in_hour", nicotine / 24);
		cv.put("tar_in_hour", tar / 24);
		cv.put("onecigatime", dHelper.getOneSmokeTime());
		if (db.insert("tbl_nosmoke", null, cv) < 0 || !dHelper.setUserField("nosmoke", "1")) return false;
		dHelper.setNSNoticSent(0);
		startService(new Intent(this, HealthService.class));
		return true;
	}
	
	/** The moment of the last smoke, "yyyy-MM-dd HH:mm:ss", null without smokes. */
	protected String getLastSmokeDate() {
		Cursor c = db.rawQuery("SELECT max(date) FROM tbl_smoke", null);
		String res = null;
		if (c.moveToFirst()) res = c.getString(0);
		c.close();
		return res;
	}
	
	/** Nicotine, tar, pack size and pack price of the user's cigarette; 0, 0, 20, 0 when unknown. */
	protected float[] getCigaInfoInFloat(String name) {
		float[] res = {0, 0, 20, 0};
		Cursor c = db.query("tbl_usercigalist", new String[] {"nicotine", "tar", "cage", "price"}, "name = ?", new String[] {name}, null, null, null);
		if (c.moveToFirst()) {
			for (int i = 0; i < 4; i++) res[i] = c.getFloat(i);
		}
		c.close();
		return res;
	}
	
	/** The start of the no-smoke period, "yyyy-MM-dd HH:mm:ss", null when there is none. */
	protected String getNoSmokeDate() {
		Cursor c = db.rawQuery("SELECT start_date FROM tbl_nosmoke ORDER BY id DESC LIMIT 1", null);
		String res = null;
		if (c.moveToFirst()) res = c.getString(0);
		c.close();
		return res;
	}
	
	/** Moves the start of the no-smoke period to date ("yyyy-MM-dd HH:mm:ss"). */
	protected boolean editNoSmokeDate(String date) {
		ContentValues cv = new ContentValues();
		cv.put("start_date", date);
		return db.update("tbl_nosmoke", cv, "id = (SELECT max(id) FROM tbl_nosmoke)", null) > 0;
	}
	
	protected boolean getNoSmokeNotic() {
		return dHelper.getNoSmokeNotic();
	}
	
	/** Switches the checkpoint notices; switched on, the service checks at once. */
	protected void setNoSmokeNotic(boolean on) {
		dHelper.setValue("nosmoke_notic", on ? "1" : "0");
		if (on) startService(new Intent(this, HealthService.class));
	}
	
	protected int getNoSmokeNextCPTime(int cp, int sec) {
		return dHelper.getNoSmokeNextCPTime(cp, sec);
	}
	
	/** The user saw this checkpoint: its notice is not sent any more. */
	protected void setCheckPointShowing(int cp) {
		if (!dHelper.isNSNoticSent(cp)) dHelper.setNSNoticSent(cp);
	}
	
	// ===========================================================
	// Tasks
	// ===========================================================
	// The rules and the meaning of each info slot are DataHelper's, shared with the widgets and
	// TaskService; saving, editing and removing are the task screen's.
	
	protected String[] getTask1info(boolean today, boolean display) {
		return dHelper.getTask1info(today, display);
	}
	
	protected String[] getTask2info(boolean current) {
		return dHelper.getTask2info(current);
	}
	
	protected int[] getTask3info() {
		return dHelper.getTask3info();
	}
	
	protected int[] getTask4info() {
		return dHelper.getTask4info();
	}
	
	protected int getTask1Stress(String limit, String since) {
		return dHelper.getTask1Stress(limit, since);
	}
	
	protected void setTaskStress(int taskId, int number, String left) {
		dHelper.setTaskStress(taskId, number, left);
	}
	
	/**
	 * Progress of task 2 in percent: the share of the cigarettes since its start that kept the
	 * interval; -1000 (no value) before any.
	 */
	protected int getTask2Stress() {
		String[] info = getTask2info(false);
		if (info[0] == null) return -1000;
		Cursor c = db.rawQuery("SELECT (SELECT count(*) FROM tbl_smoke WHERE date >= ?), (SELECT count(*) FROM tbl_stress s"
				+ " JOIN tbl_smoke m ON m.id = s.smoke_id WHERE s.task_id = 2 AND s.date >= ?)", new String[] {info[6], info[6]});
		c.moveToFirst();
		int smokes = c.getInt(0);
		int stress = c.getInt(1);
		c.close();
		return smokes == 0 ? -1000 : Math.round(100f * (smokes - stress) / smokes);
	}
	
	protected void clearTaskStress(int taskId) {
		db.delete("tbl_stress", "task_id = ?", new String[] {Integer.toString(taskId)});
	}
	
	protected boolean isTaskActive(int taskId) {
		return dHelper.getTaskRow(taskId) != null;
	}
	
	protected boolean removeTask(int taskId) {
		return db.delete("tbl_task", "task_id = ?", new String[] {Integer.toString(taskId)}) > 0;
	}
	
	/**
	 * Stores a task's values: as a new row in place of any, or with edit into the row there is,
	 * from now on when restart. notic "1" (task 2 or 3 notifies) starts TaskService.
	 */
	private boolean saveTask(int taskId, boolean edit, boolean restart, double task, double discr, int unit, String notic) {
		ContentValues cv = new ContentValues();
		cv.put("task", task);
		cv.put("discr", discr);
		cv.put("unit", unit);
		if (notic != null) cv.put("dop1", notic);
		if (restart) cv.put("start_date", getCurrentDatetime());
		boolean ok;
		if (edit) {
			ok = db.update("tbl_task", cv, "task_id = ?", new String[] {Integer.toString(taskId)}) > 0;
		} else {
			removeTask(taskId);
			cv.put("task_id", taskId);
			ok = db.insert("tbl_task", null, cv) >= 0;
		}
		if (ok && "1".equals(notic)) startService(new Intent(this, TaskService.class));
		return ok;
	}
	
	protected boolean setTask1(float limit, float decr, int unit) {
		return saveTask(1, false, true, limit, decr, unit, null);
	}
	
	/** New values of task 1 start it again from today. */
	protected boolean editTask1(float limit, float decr, int unit) {
		return saveTask(1, true, true, limit, decr, unit, null);
	}
	
	protected boolean setTask2(int interval, float decr, int unit, boolean notic) {
		return saveTask(2, false, true, interval, decr, unit, notic ? "1" : "0");
	}
	
	/** New values of task 2 start it again from today. */
	protected boolean editTask2(int interval, float decr, int unit) {
		return saveTask(2, true, true, interval, decr, unit, getTask2info(false)[5]);
	}
	
	protected boolean setTask2Notic(boolean notic) {
		ContentValues cv = new ContentValues();
		cv.put("dop1", notic ? "1" : "0");
		boolean ok = db.update("tbl_task", cv, "task_id = 2", null) > 0;
		if (ok && notic) startService(new Intent(this, TaskService.class));
		return ok;
	}
	
	protected boolean setTask3(int timestamp, boolean notic) {
		return saveTask(3, false, true, timestamp, 0, 0, notic ? "1" : "0");
	}
	
	protected boolean editTask3(int timestamp, boolean notic) {
		return saveTask(3, true, false, timestamp, 0, 0, notic ? "1" : "0");
	}
	
	protected boolean setTask4(boolean on, int fromHour, int toHour) {
		return saveTask(4, false, true, fromHour, toHour, on ? 1 : 0, null);
	}
	
	protected boolean editTask4(boolean on, int fromHour, int toHour) {
		return setTask4(on, fromHour, toHour);
	}
	
	/** Unix seconds in the format. */
	protected String getDatetimeFromTimestamp(int timestamp, String format) {
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(timestamp * 1000L));
	}
	
	/** A datetime in the format as unix seconds; -1 when it does not parse. */
	protected int getTimestampFromDatetime(String datetime, String format) {
		try {
			return (int) (new SimpleDateFormat(format, Locale.getDefault()).parse(datetime).getTime() / 1000);
		} catch (ParseException e) {
			return -1;
		}
	}
	
	/** The name of an hour (0-23): "08:00", or "8 AM" when the week starts on Sunday (0). */
	protected String getHourName(int hour, int weekStart) {
		String[] hours = getResources().getStringArray(weekStart == 0 ? R.array.dayTimeUnitsUSA : R.array.dayTimeUnits);
		return hour >= 0 && hour < hours.length ? hours[hour] : "";
	}
	
	@SuppressWarnings("deprecation")
	protected void setBG(View view, Drawable background) {
		if (BaseApp.API_LEVEL >= 16) {
			view.setBackground(background);
		} else {
			view.setBackgroundDrawable(background);
		}
	}
	
	// ===========================================================
	// Adding smokes and the diary
	// ===========================================================
	
	/** Stores one smoke of this cigarette, entered by hand, at "yyyy-MM-dd HH:mm:ss". */
	protected boolean setSmokeRecord(String ciga, String datetime) {
		return dHelper.insertSmoke(ciga, datetime, true) >= 0;
	}
	
	/**
	 * Stores several smokes of this cigarette at once, one a record. A record is a signed number
	 * of minutes from the start of today: "+540" is 09:00 today, "-240" is 20:00 yesterday. All
	 * of them are stored or none.
	 */
	protected boolean setSmokeRecord(String ciga, String[] records) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		db.beginTransaction();
		try {
			for (String record : records) {
				Calendar cal = Calendar.getInstance();
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				cal.add(Calendar.MINUTE, Integer.parseInt(record));
				if (dHelper.insertSmoke(ciga, f.format(cal.getTime()), true) < 0) return false;
			}
			db.setTransactionSuccessful();
			return true;
		} finally {
			db.endTransaction();
		}
	}
	
	/** Minutes from midnight to now. */
	protected int getTodayMinutes() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
	}
	
	/**
	 * Moves a stored smoke to another moment ("yyyy-MM-dd HH:mm:ss"). A changed cigarette brings
	 * its own nicotine, tar, pack size and price; an unchanged one keeps what the smoke cost.
	 */
	protected boolean editSmokeItem(int id, String ciga, String datetime) {
		String[] args = {Integer.toString(id)};
		Cursor c = db.query("tbl_smoke", new String[] {"ciga"}, "id = ?", args, null, null, null);
		boolean found = c.moveToFirst();
		boolean sameCiga = found && ciga.equals(c.getString(0));
		c.close();
		if (!found) return false;
		ContentValues cv = new ContentValues();
		cv.put("date", datetime);
		if (!sameCiga && !dHelper.putCigaFigures(cv, ciga)) return false;
		return db.update("tbl_smoke", cv, "id = ?", args) > 0;
	}
	
	protected boolean deleteSmokeItem(String id) {
		return db.delete("tbl_smoke", "id = ?", new String[] {id}) > 0;
	}
	
	/** The smokes of one day ("yyyy-MM-dd") in time order, each {id, "HH:mm", cigarette}. */
	protected String[][] getDiaryData(String date) {
		Cursor c = db.rawQuery("SELECT id, strftime('%H:%M', date), ciga FROM tbl_smoke WHERE date >= ? AND date < date(?, '+1 day') ORDER BY date, id",
				new String[] {date, date});
		String[][] res = new String[c.getCount()][];
		for (int i = 0; c.moveToNext(); i++) res[i] = new String[] {c.getString(0), c.getString(1), c.getString(2)};
		c.close();
		return res;
	}
	
	/** The day after ("yyyy-MM-dd"), or the day before when next is false. */
	protected String getNextDate(String date, boolean next) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		Calendar cal = Calendar.getInstance();
		try {
			cal.setTime(f.parse(date));
		} catch (ParseException e) {
			return date;
		}
		cal.add(Calendar.DAY_OF_MONTH, next ? 1 : -1);
		return f.format(cal.getTime());
	}
	
	/** "yyyy-MM-dd" as {"yyyy", "MM", "dd"}. */
	protected String[] getDateFromStringToArray(String date) {
		return date.substring(0, 10).split("-");
	}
	
	/** "yyyy-MM-dd" as {year, month 1-12, day}. */
	protected int[] getDateFromStringToArrayInt(String date) {
		String[] parts = getDateFromStringToArray(date);
		return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
	}
	
	/** "HH:mm[:ss]" as {hour, minute}. */
	protected int[] getTimeFromStringToArrayInt(String time) {
		String[] parts = time.split(":");
		return new int[] {Integer.parseInt(parts[0]), Integer.parseInt(parts[1])};
	}
	
	// ===========================================================
	// Analytics: statistics and charts of a period
	// ===========================================================
	
	/**
	 * The analytics periods in the order of the list on the screen, as their label and their
	 * period id. The list goes in the groups its colours show: today; the last 24 hours, 7 and
	 * 30 days; this week, this month, all the time; the day, week and month before; the user's
	 * own dates, always last. The id tells VelvotixChart how the bars are labelled: 0..2 by the
	 * hour, 4 and 5 by the day of the week, 9 by the month, the others by the day (the custom
	 * period 10 by the month when it is long); in 1, 4 and 7 it marks the current bar.
	 */
	private static final int[][] ANALYTICS_PERIODS = {
		{R.string.analyticsPeriodToday, 1},
		{R.string.analyticsPeriod24hours, 0},
		{R.string.analyticsPeriod7days, 3},
		{R.string.analyticsPeriod30days, 6},
		{R.string.analyticsPeriodWeek, 4},
		{R.string.analyticsPeriodMonth, 7},
		{R.string.analyticsPeriodAllTime, 9},
		{R.string.analyticsPeriodYesterday, 2},
		{R.string.analyticsPeriodLastWeek, 5},
		{R.string.analyticsPeriodLastMonth, 8},
		{R.string.analyticsPeriodPeriod, 10}
	};
	/** A custom period longer than this many days is charted by the month. */
	private static final int ANALYTICS_MAX_DAY_BARS = 62;
	
	protected String[] getAnalyticsPeriodLabels() {
		String[] res = new String[ANALYTICS_PERIODS.length];
		for (int i = 0; i < res.length; i++) res[i] = getString(ANALYTICS_PERIODS[i][0]);
		return res;
	}
	
	/** The position chosen last in the period list; today at first. */
	protected int getAnalyticsPeriodItem() {
		return dHelper.getIntValue("analytics_period", 0);
	}
	
	protected void setAnalyticsPeriodItem(int item) {
		dHelper.setValue("analytics_period", Integer.toString(item));
	}
	
	/** The period id of a position in the period list. */
	protected int getAnalyticsPeriodId(int item) {
		return ANALYTICS_PERIODS[item][1];
	}
	
	/**
	 * The moments a period begins and ends (excluded); the end is null for a period that runs
	 * until now. Days begin at the user's day hour, weeks on startWeekDay. start and end
	 * ("yyyy-MM-dd") are the first and the last day of the custom period (id 10).
	 */
	private Calendar[] getAnalyticsRange(int period, String start, String end) {
		int dayHour = dHelper.getUserDay();
		// the beginning of the user's today
		Calendar today = Calendar.getInstance();
		today.add(Calendar.HOUR_OF_DAY, -dayHour);
		today.set(Calendar.HOUR_OF_DAY, dayHour);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		Calendar from = (Calendar) today.clone();
		Calendar to = null;
		switch (period) {
		case 0:
			// the hour now and the 23 before
			from = Calendar.getInstance();
			from.set(Calendar.MINUTE, 0);
			from.set(Calendar.SECOND, 0);
			from.set(Calendar.MILLISECOND, 0);
			from.add(Calendar.HOUR_OF_DAY, -23);
			break;
		case 2:
			to = today;
			from.add(Calendar.DATE, -1);
			break;
		case 3:
			from.add(Calendar.DATE, -6);
			break;
		case 4: case 5:
			from.add(Calendar.DATE, -((today.get(Calendar.DAY_OF_WEEK) - 1 - startWeekDay + 7) % 7));
			if (period == 5) {
				to = (Calendar) from.clone();
				from.add(Calendar.DATE, -7);
			}
			break;
		case 6:
			from.add(Calendar.DATE, -29);
			break;
		case 7: case 8:
			from.set(Calendar.DAY_OF_MONTH, 1);
			if (period == 8) {
				to = (Calendar) from.clone();
				from.add(Calendar.MONTH, -1);
			}
			break;
		case 9:
			// from the month the statistics begin
			try {
				from.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(getAnalyticsStart()));
				from.add(Calendar.HOUR_OF_DAY, -dayHour);
				from.set(Calendar.DAY_OF_MONTH, 1);
				from.set(Calendar.HOUR_OF_DAY, dayHour);
				from.set(Calendar.MINUTE, 0);
				from.set(Calendar.SECOND, 0);
				from.set(Calendar.MILLISECOND, 0);
			} catch (Exception e) {
				from.set(Calendar.DAY_OF_MONTH, 1);
			}
			if (from.after(today)) from = today;
			break;
		case 10:
			int[] s = getDateFromStringToArrayInt(start);
			int[] e = getDateFromStringToArrayInt(end);
			from.set(s[0], s[1] - 1, s[2]);
			to = (Calendar) from.clone();
			to.set(e[0], e[1] - 1, e[2]);
			to.add(Calendar.DATE, 1);
			break;
		}
		return new Calendar[] {from, to};
	}
	
	/** The moment the statistics begin: the registration, or the first smoke when that is earlier. */
	private String getAnalyticsStart() {
		Cursor c = db.rawQuery("SELECT min(ifnull((SELECT min(date) FROM tbl_smoke), ?), ?)", new String[] {appRegDate, appRegDate});
		c.moveToFirst();
		String res = c.getString(0);
		c.close();
		return res;
	}
	
	/** A period's moments as the SQL of tbl_smoke compares them: {from, to}, to excluded. */
	private static String[] getAnalyticsRangeSQL(Calendar[] range) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return new String[] {f.format(range[0].getTime()), range[1] == null ? "9999-12-31 23:59:59" : f.format(range[1].getTime())};
	}
	
	/**
	 * The figures of a period: {0 cigarettes, 1 nicotine and 2 tar in mg, 3 money, 4 currency,
	 * 5 time spent smoking, 6 cigarettes added by hand, 7 the time of one cigarette, 8 how many
	 * cigarettes were timed for it ("0": none, 5 minutes are taken)}.
	 */
	protected String[] getStatistics(int period, String start, String end) {
		Cursor c = db.rawQuery("SELECT count(*), total(nicotine), total(tar), total(price/cage), total(manual) FROM tbl_smoke WHERE date >= ? AND date < ?",
				getAnalyticsRangeSQL(getAnalyticsRange(period, start, end)));
		c.moveToFirst();
		int count = c.getInt(0);
		long one = dHelper.getOneSmokeTime();
		String timed = dHelper.getUserField("time_count");
		String[] res = new String[9];
		res[0] = Integer.toString(count);
		res[1] = String.format("%.1f", c.getFloat(1));
		res[2] = String.format("%.1f", c.getFloat(2));
		res[3] = String.format("%.2f", c.getFloat(3));
		res[4] = dHelper.getBaseCurrency();
		res[5] = formatedTimeLong(formatedTimeLong(count * one));
		res[6] = Integer.toString(c.getInt(4));
		res[7] = formatedTimeLong(formatedTimeLong(one));
		res[8] = timed == null ? "0" : timed;
		c.close();
		return res;
	}
	
	/**
	 * The bar chart of a period: {cigarettes of each bar, label of each bar} from its beginning to
	 * its end, or to the bar of now. The labels are as VelvotixChart reads them: "MM.dd HH" for
	 * hours, "MM.dd w" (w: 0 Sunday .. 6) for the days of a week, "MM.dd" for other days,
	 * "yyyy-MM" for months.
	 */
	protected String[][] getStatisticsForChart(int period, String start, String end) {
		Calendar[] range = getAnalyticsRange(period, start, end);
		String[] args = getAnalyticsRangeSQL(range);
		Calendar bar = range[0];
		long stop = range[1] != null ? range[1].getTimeInMillis() : System.currentTimeMillis() + 1;
		int step;
		String key, sqlKey, lbl;
		if (period <= 2) {
			step = Calendar.HOUR_OF_DAY;
			key = "yyyy-MM-dd HH";
			sqlKey = "strftime('%Y-%m-%d %H', date)";
			lbl = "MM.dd HH";
		} else {
			// days and months of the user's days
			args = new String[] {"-" + dHelper.getUserDay() + " hours", args[0], args[1]};
			if (period == 9 || (period == 10 && stop - bar.getTimeInMillis() > ANALYTICS_MAX_DAY_BARS * 86400000L)) {
				step = Calendar.MONTH;
				key = "yyyy-MM";
				sqlKey = "strftime('%Y-%m', date, ?)";
				lbl = "yyyy-MM";
				bar.set(Calendar.DAY_OF_MONTH, 1);
			} else {
				step = Calendar.DATE;
				key = "yyyy-MM-dd";
				sqlKey = "date(date, ?)";
				lbl = "MM.dd";
			}
		}
		HashMap<String, Integer> counts = new HashMap<String, Integer>();
		Cursor c = db.rawQuery("SELECT " + sqlKey + ", count(*) FROM tbl_smoke WHERE date >= ? AND date < ? GROUP BY 1", args);
		while (c.moveToNext()) counts.put(c.getString(0), c.getInt(1));
		c.close();
		SimpleDateFormat fKey = new SimpleDateFormat(key, Locale.US);
		SimpleDateFormat fLbl = new SimpleDateFormat(lbl, Locale.US);
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> labels = new ArrayList<String>();
		for (; bar.getTimeInMillis() < stop; bar.add(step, 1)) {
			Integer n = counts.get(fKey.format(bar.getTime()));
			data.add(n == null ? "0" : n.toString());
			String l = fLbl.format(bar.getTime());
			if (period == 4 || period == 5) l += " " + (bar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY);
			labels.add(l);
		}
		return new String[][] {data.toArray(new String[0]), labels.toArray(new String[0])};
	}
	
	/** The round chart of a period: {cigarettes of each brand, its name}, the most smoked first. */
	protected String[][] getBrandForChart(int period, String start, String end) {
		Cursor c = db.rawQuery("SELECT count(*) AS n, ifnull(ciga, '') FROM tbl_smoke WHERE date >= ? AND date < ? GROUP BY ciga ORDER BY n DESC, ciga",
				getAnalyticsRangeSQL(getAnalyticsRange(period, start, end)));
		String[][] res = new String[2][c.getCount()];
		for (int i = 0; c.moveToNext(); i++) {
			res[0][i] = c.getString(0);
			res[1][i] = c.getString(1);
		}
		c.close();
		return res;
	}
	
	/**
	 * The figures of all the time: {0 the average interval between two smokes of one day ("?"
	 * without two on a day), 1 the time since the last smoke ("?" without any), 2 how many times
	 * the no-smoke mode was begun, 3 the day the statistics begin (dateFormat): the registration,
	 * or the first smoke when that is earlier}.
	 */
	protected String[] getUnperiodStatistics() {
		String[] res = new String[4];
		Cursor c = db.rawQuery("SELECT total(span), total(n - 1) FROM (SELECT strftime('%s', max(date)) - strftime('%s', min(date)) AS span, count(*) AS n"
				+ " FROM tbl_smoke GROUP BY date(date, ?) HAVING n > 1)", new String[] {"-" + dHelper.getUserDay() + " hours"});
		c.moveToFirst();
		res[0] = c.getLong(1) > 0 ? formatedTimeLong(formatedTimeLong(c.getLong(0) / c.getLong(1))) : "?";
		c.close();
		long last = dHelper.getLastSmokeTimestampSQL();
		res[1] = last < 0 ? "?" : formatedTimeLong(formatedTimeLong(last));
		res[2] = Long.toString(DatabaseUtils.queryNumEntries(db, "tbl_nosmoke"));
		res[3] = getDateInFormat(getAnalyticsStart(), getString(R.string.dateFormat));
		return res;
	}
	
	/** The longest time without smoking in seconds: between two smokes, or since the last one; 0 without smokes. */
	protected long getNoSmokeMaxTime() {
		long max = Math.max(0, dHelper.getLastSmokeTimestampSQL());
		Cursor c = db.rawQuery("SELECT strftime('%s', date) FROM tbl_smoke ORDER BY date", null);
		for (long prev = -1; c.moveToNext(); prev = c.getLong(0)) {
			if (prev >= 0) max = Math.max(max, c.getLong(0) - prev);
		}
		c.close();
		return max;
	}
	
	/** A number with at most maxDecimals and at least minDecimals decimals: 2.5 (2, 1) is "2.5", 2 is "2.0". */
	protected String getLimitFormat(float val, int maxDecimals, int minDecimals) {
		NumberFormat f = NumberFormat.getNumberInstance();
		f.setGroupingUsed(false);
		f.setMaximumFractionDigits(maxDecimals);
		f.setMinimumFractionDigits(minDecimals);
		return f.format(val);
	}
	
	/** The day that many seconds ago as {"yyyy", "MM", "dd"}. */
	protected String[] getAgoDate(long sec) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - sec * 1000)).split("-");
	}
	
	protected String[] getAgoDate(int sec) {
		return getAgoDate((long) sec);
	}
	
	/** The short name of a month, 1 to 12. */
	public static String getMonthName(int month) {
		return DateFormatSymbols.getInstance().getShortMonths()[month - 1];
	}
	
	/** The short name of a month given as "MM". */
	public static String getMonthName(String month) {
		return getMonthName(Integer.parseInt(month));
	}
	
	/** The short name of a day of the week, 0 Sunday to 6 Saturday. */
	public static String getWeekName(int day) {
		return DateFormatSymbols.getInstance().getShortWeekdays()[day + Calendar.SUNDAY];
	}

	// ===========================================================
	// Options
	// ===========================================================
	
	/** Counter of the free version's adverts: the first start sets it to 1. No advert service is part of this build. */
	public static int ads_counter = 0;
	
	/** Style of each item of the display options' line list, by position: the ids of INTERFACE_ID_LIST, then the task lines. */
	protected static final String[] INTERFACE_COLOR_LIST = {"other", "red", "red", "red", "red",
			"orange", "orange", "orange", "orange", "blue", "blue", "blue", "orange", "orange", "orange",
			"orange", "orange", "orange", "task", "task", "task", "task", "task"};
	
	/** Days, today included, of the items of optResetPeriodArray between "the whole time" (0) and "a period" (last). */
	private static final int[] RESET_PERIOD_DAYS = {0, 1, 7, 30};
	
	/** Told when a purchase of the pro version has completed. */
	public interface OnBuyCompleteEventListener {
		void onBuyCompleteEvent();
	}
	
	private OnBuyCompleteEventListener buyCompleteListener;
	
	protected void setOnBuyCompleteEventListener(OnBuyCompleteEventListener listener) {
		buyCompleteListener = listener;
	}
	
	/** Buys the pro version in the store; the store's answer afterwards opens the pro features or not. */
	protected void buyProversion() {
		BillingStore.purchase(DataHelper.PRO_VERSION_ID);
		advertOff = dHelper.getProversionStatus() == 1;
		if (advertOff) {
			Toast.makeText(this, R.string.optOther_buyingComplete, Toast.LENGTH_SHORT).show();
			if (buyCompleteListener != null) buyCompleteListener.onBuyCompleteEvent();
		} else {
			Toast.makeText(this, R.string.optOther_buyingError, Toast.LENGTH_SHORT).show();
		}
	}
	
	/** Names of the cigarettes of the catalogue (tbl_ciga), grouped by brand. */
	protected ArrayList<String> getCigaList() {
		ArrayList<String> list = new ArrayList<String>();
		Cursor c = db.query("tbl_ciga", new String[] {"name"}, null, null, null, null, "ciga_id, id");
		while (c.moveToNext()) list.add(c.getString(0));
		c.close();
		return list;
	}
	
	/** Brand ids of the catalogue, in the order of getCigaList. */
	protected String[] getCigaBIdList() {
		Cursor c = db.query("tbl_ciga", new String[] {"brand_id"}, null, null, null, null, "ciga_id, id");
		String[] res = new String[c.getCount()];
		while (c.moveToNext()) res[c.getPosition()] = c.getString(0);
		c.close();
		return res;
	}
	
	/** Nicotine, tar, pack size and id of a catalogue cigarette; empty texts and id 0 when unknown. */
	protected String[] getCigaInfo(String name) {
		String[] res = {"", "", "", "0"};
		Cursor c = db.query("tbl_ciga", new String[] {"nicotine", "tar", "cage", "ciga_id"}, "name = ?", new String[] {name}, null, null, "id");
		if (c.moveToFirst()) {
			for (int i = 0; i < 4; i++) res[i] = c.getString(i);
		}
		c.close();
		return res;
	}
	
	/** Nicotine, tar, pack size and pack price of the user's cigarette; empty texts when unknown. */
	protected String[] getUserCigaInfo(String name) {
		String[] res = {"", "", "", ""};
		Cursor c = db.query("tbl_usercigalist", new String[] {"nicotine", "tar", "cage", "price"}, "name = ?", new String[] {name}, null, null, null);
		if (c.moveToFirst()) {
			for (int i = 0; i < 4; i++) res[i] = c.getString(i);
		}
		c.close();
		return res;
	}
	
	/** Adds a cigarette to the user's list; ciga_id is its catalogue id, 0 for one of the user's own. */
	protected boolean addNewCiga(String name, float nicotine, float tar, int cage, float price, float cigaId) {
		ContentValues cv = new ContentValues();
		// as text, so that 0.6 is stored as 0.6 and shown so again, not as the float's double
		cv.put("name", name);
		cv.put("nicotine", Float.toString(nicotine));
		cv.put("tar", Float.toString(tar));
		cv.put("cage", cage);
		cv.put("price", Float.toString(price));
		cv.put("ciga_id", Float.toString(cigaId));
		return db.insert("tbl_usercigalist", null, cv) >= 0;
	}
	
	/** Changes the user's cigarette oldName; a renamed base cigarette stays the base one. */
	protected boolean editCiga(String oldName, String name, float nicotine, float tar, int cage, float price) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("nicotine", Float.toString(nicotine));
		cv.put("tar", Float.toString(tar));
		cv.put("cage", cage);
		cv.put("price", Float.toString(price));
		if (db.update("tbl_usercigalist", cv, "name = ?", new String[] {oldName}) < 1) return false;
		if (oldName.equals(getBaseCiga())) dHelper.setUserField("ciga", name);
		return true;
	}
	
	/**
	 * Deletes the user's cigarette: 3 when it is the last one (not allowed), 2 when one is left,
	 * 1 when more are left, 0 when it was not deleted. When it was the base cigarette, the first
	 * one left becomes the base.
	 */
	protected int deleteCigaBrand(String name) {
		ArrayList<String> list = getUserCigaList();
		if (list.size() < 2 && list.contains(name)) return 3;
		if (db.delete("tbl_usercigalist", "name = ?", new String[] {name}) < 1) return 0;
		list.remove(name);
		if (name.equals(getBaseCiga())) dHelper.setUserField("ciga", list.get(0));
		return list.size() == 1 ? 2 : 1;
	}
	
	/** The user already has a cigarette of this name. */
	protected boolean isCigaNameExist(String name) {
		return DatabaseUtils.queryNumEntries(db, "tbl_usercigalist", "name = ?", new String[] {name}) > 0;
	}
	
	/** Stores the currency and the base cigarette. */
	protected boolean setCigaSettings(String currency, String ciga) {
		ContentValues cv = new ContentValues();
		cv.put("currency", currency);
		cv.put("ciga", ciga);
		return db.update("tbl_user", cv, "id = 1", null) > 0;
	}
	
	/** Forgets the cigarette last smoked: the main screen selects the base cigarette again. */
	protected void clearTempCiga() {
		dHelper.setUserField("temp_ciga", "");
		mainCigaListMustRefresh = true;
	}
	
	protected String getBaseCurrency() {
		return dHelper.getBaseCurrency();
	}
	
	/** The currency codes of R.xml.currency_list: the preferred ones first, then the others. */
	protected ArrayList<String> getCurrencyFromXML() {
		ArrayList<String> list = new ArrayList<String>();
		XmlResourceParser rp = getResources().getXml(R.xml.currency_list);
		try {
			for (int e = rp.getEventType(); e != XmlPullParser.END_DOCUMENT; e = rp.next()) {
				if (e == XmlPullParser.START_TAG && rp.getName().equals("currency")) list.add(rp.getAttributeValue(null, "code"));
			}
		} catch (XmlPullParserException ex) {
			sendGASimpleExeption("BaseActivity:getCurrencyFromXML(). " + ex, false);
		} catch (IOException ex) {
			sendGASimpleExeption("BaseActivity:getCurrencyFromXML(). " + ex, false);
		} finally {
			rp.close();
		}
		return list;
	}
	
	/** 0 starts the week on Sunday, 1 on Monday. */
	protected boolean setStartWeekDay(int day) {
		if (!dHelper.setValue("start_week_day", Integer.toString(day))) return false;
		startWeekDay = day;
		return true;
	}
	
	protected int getUserDay() {
		return dHelper.getUserDay();
	}
	
	/** The hour (0..23) the user's day starts at. */
	protected boolean setUserDay(int hour) {
		return dHelper.setValue("user_day", Integer.toString(hour));
	}
	
	/** The app is new to the user: no cigarette of theirs and no smoke yet. */
	protected boolean getFirstStartApp() {
		return DatabaseUtils.queryNumEntries(db, "tbl_usercigalist") == 0 && DatabaseUtils.queryNumEntries(db, "tbl_smoke") == 0;
	}
	
	/** A price as text with two decimals. */
	protected String getMoneyFormat(float val) {
		return String.format("%.2f", val);
	}
	
	/** Labels of the info lines of INTERFACE_ID_LIST, in its order. */
	protected ArrayList<String> getInterfaceLabels(boolean full) {
		ArrayList<String> list = new ArrayList<String>();
		for (int id : DataHelper.INTERFACE_ID_LIST) list.add(dHelper.getInterfaceLabel(id, full));
		return list;
	}
	
	protected String getInterfaceLabel(int id, boolean full) {
		return dHelper.getInterfaceLabel(id, full);
	}
	
	/**
	 * The info line id at this position of the display options' list: the ids of
	 * INTERFACE_ID_LIST, then the lines of the active tasks (101, 102 task 1; 103, 104 task 2;
	 * 105 task 3). -1 for a position that holds no line.
	 */
	protected int getInterfaceIdByPosition(int position) {
		if (position < 0) return -1;
		if (position < DataHelper.INTERFACE_ID_LIST.length) return DataHelper.INTERFACE_ID_LIST[position];
		ArrayList<Integer> tasks = new ArrayList<Integer>();
		if (isTaskActive(1)) { tasks.add(101); tasks.add(102); }
		if (isTaskActive(2)) { tasks.add(103); tasks.add(104); }
		if (isTaskActive(3)) tasks.add(105);
		position -= DataHelper.INTERFACE_ID_LIST.length;
		return position < tasks.size() ? tasks.get(position) : -1;
	}
	
	/** Shows the line of this id at this position (1..5) of the main screen. */
	protected boolean setInterfaceLineId(int position, int id) {
		ContentValues cv = new ContentValues();
		cv.put("interface_id", id);
		return db.update("tbl_interface", cv, "position = ?", new String[] {Integer.toString(position)}) > 0;
	}
	
	/** Forgets the timed length of one smoke: the default is used again. */
	protected boolean resetSmokeTime() {
		ContentValues cv = new ContentValues();
		cv.put("time", 0);
		cv.put("time_count", 0);
		return db.update("tbl_user", cv, "id = 1", null) > 0;
	}
	
	/**
	 * Deletes the smokes of a period, by the item of optResetPeriodArray: 0 the whole time, then
	 * the days of RESET_PERIOD_DAYS up to today; for the last item, the days from start to end
	 * ("yyyy-MM-dd"). Days begin at the hour of the user's day.
	 */
	protected boolean resetStatistics(int period, String start, String end) {
		if (start == null || end == null) {
			if (period == 0) {
				db.delete("tbl_smoke", null, null);
				return true;
			}
			if (period < 0 || period >= RESET_PERIOD_DAYS.length) return false;
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			Calendar day = Calendar.getInstance();
			day.add(Calendar.HOUR_OF_DAY, -getUserDay());
			end = f.format(day.getTime());
			day.add(Calendar.DAY_OF_MONTH, 1 - RESET_PERIOD_DAYS[period]);
			start = f.format(day.getTime());
		}
		String hours = "+" + getUserDay() + " hours";
		db.delete("tbl_smoke", "date >= datetime(?, ?) AND date < datetime(?, '+1 day', ?)", new String[] {start, hours, end, hours});
		return true;
	}
	
	/**
	 * Deletes all the user's data: smokes, cigarettes, tasks, no-smoke periods, settings; the user
	 * and the info lines start anew, as at the first start.
	 */
	protected boolean resetTotal() {
		db.beginTransaction();
		try {
			for (String t : new String[] {"tbl_smoke", "tbl_usercigalist", "tbl_nosmoke", "tbl_task", "tbl_stress", "tbl_values", "tbl_interface", "tbl_user"}) {
				db.delete(t, null, null);
			}
			ContentValues cv = new ContentValues();
			cv.put("id", 1);
			if (db.insert("tbl_user", null, cv) < 0) return false;
			new DBHelper(this).createDefInterface(db);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		appRegDate = dHelper.getUserField("created");
		startWeekDay = getStartWeekDay();
		noSmokeModeStatic = false;
		mainCigaListMustRefresh = true;
		return true;
	}

	// ===========================================================
	// Widgets
	// ===========================================================
	
	/** Seconds as a stopwatch shows them: 95 gives "01:35". */
	public static String formatedTime(int sec) {
		return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
	}
}
