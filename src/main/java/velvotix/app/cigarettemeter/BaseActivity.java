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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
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
	
	// TEMP: owned by issue 5
	
	/** The date sec seconds ago as {yyyy, MM, dd}. */
	protected String[] getAgoDate(int sec) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() - sec * 1000L)).split("-");
	}
	
	// TEMP: owned by issue 6
	
	protected boolean isTaskActive(int task) {
		return DatabaseUtils.queryNumEntries(db, "tbl_task", "task_id = ?", new String[] {Integer.toString(task)}) > 0;
	}
	
	protected void setBG(View v, Drawable d) {
		v.setBackground(d);
	}
}
