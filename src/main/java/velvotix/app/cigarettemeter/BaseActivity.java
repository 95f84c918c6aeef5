package velvotix.app.cigarettemeter;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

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
		if (!sameCiga) {
			c = db.query("tbl_usercigalist", new String[] {"ciga_id", "nicotine", "tar", "cage", "price"},
					"name = ?", new String[] {ciga}, null, null, null);
			found = c.moveToFirst();
			if (found) {
				cv.put("ciga", ciga);
				cv.put("ciga_id", c.getFloat(0));
				cv.put("nicotine", c.getFloat(1));
				cv.put("tar", c.getFloat(2));
				cv.put("cage", c.getFloat(3));
				cv.put("price", c.getFloat(4));
			}
			c.close();
			if (!found) return false;
		}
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
	// TEMP: owned by issue 6
	// ===========================================================
	
	/**
	 * Task 1, the daily limit, from tbl_task: {start date, limit, decrement, time unit,
	 * cigarettes left today under the limit, -, state in dop1}; all null without a task 1.
	 */
	protected String[] getTask1info(boolean withLeft, boolean forAnalytics) {
		String[] res = new String[7];
		Cursor c = db.query("tbl_task", new String[] {"start_date", "task", "discr", "unit", "dop1"}, "task_id = 1",
				null, null, null, "id DESC", "1");
		if (c.moveToFirst()) {
			for (int i = 0; i < 4; i++) res[i] = c.getString(i);
			res[4] = Integer.toString(Math.round(c.getFloat(1)) - dHelper.getCCount(DataHelper.PERIOD_TODAY));
			res[6] = c.getString(4);
		}
		c.close();
		return res;
	}
	
	/** Records as stress the smokes of this number that went past the task's limit (left before them). */
	protected void setTaskStress(int taskId, int number, String left) {
		ContentValues cv = new ContentValues();
		cv.put("task_id", taskId);
		cv.put("val", "1");
		for (int i = Math.max(0, Integer.parseInt(left)); i < number; i++) db.insert("tbl_stress", null, cv);
	}
}
