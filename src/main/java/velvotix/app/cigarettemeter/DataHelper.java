package velvotix.app.cigarettemeter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import billing.BillingStore;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Data access shared by the screens (through BaseActivity), the widgets and the services. Each
 * instance keeps its own connection to the database that DBHelper creates.
 *
 * Info line ids, as tbl_interface stores them: 0 none; 1..4 cigarettes total, today, week, month;
 * 5..8 money today, week, month, total; 9 time since the last smoke, 10 average interval between
 * smokes today, 11 average length of one smoke; 12..14 smoking time today, month, total; 15, 16
 * nicotine and tar of the month and in total; 17 average money a month; 101..105 the task lines.
 */
public class DataHelper {
	/** Periods of getCCount and the info lines. */
	public static final int PERIOD_TODAY = 1;
	public static final int PERIOD_WEEK = 2;
	public static final int PERIOD_MONTH = 3;
	public static final int PERIOD_TOTAL = 4;

	/** Info line ids in the order of the label list, the empty line first. */
	public static final int[] INTERFACE_ID_LIST = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17};
	/** Labels of the info lines by id, short and full. */
	private static final int[][] INTERFACE_LABELS = {
		{R.string.infoline_empty, R.string.infoline_empty},
		{R.string.infoline_cigacount_total, R.string.infoline_cigacount_total_full},
		{R.string.infoline_cigacount_today, R.string.infoline_cigacount_today_full},
		{R.string.infoline_cigacount_week, R.string.infoline_cigacount_week_full},
		{R.string.infoline_cigacount_month, R.string.infoline_cigacount_month_full},
		{R.string.infoline_money_today, R.string.infoline_money_today_full},
		{R.string.infoline_money_week, R.string.infoline_money_week_full},
		{R.string.infoline_money_month, R.string.infoline_money_month_full},
		{R.string.infoline_money_total, R.string.infoline_money_total_full},
		{R.string.infoline_smoketime_last, R.string.infoline_smoketime_last_full},
		{R.string.infoline_smoketime_average, R.string.infoline_smoketime_average},
		{R.string.infoline_smoketime_one, R.string.infoline_smoketime_one},
		{R.string.infoline_time_today, R.string.infoline_time_today_full},
		{R.string.infoline_time_month, R.string.infoline_time_month_full},
		{R.string.infoline_time_total, R.string.infoline_time_total_full},
		{R.string.infoline_nictar_month, R.string.infoline_nictar_month_full},
		{R.string.infoline_nictar_total, R.string.infoline_nictar_total_full},
		{R.string.infoline_averagemoney_month, R.string.infoline_averagemoney_month}
	};
	/** Labels of the task lines 101..105, short and full. */
	private static final int[][] TASK_LABELS = {
		{R.string.infoline_task1a, R.string.infoline_task1a_full},
		{R.string.infoline_task1b, R.string.infoline_task1b_full},
		{R.string.infoline_task2a, R.string.infoline_task2a_full},
		{R.string.infoline_task2b, R.string.infoline_task2b_full},
		{R.string.infoline_task3, R.string.infoline_task3_full}
	};

	private Context mContext;
	SQLiteDatabase db;

	public DataHelper(Context context) {
		mContext = context;
		db = new DBHelper(context).getWritableDatabase();
	}

	// ===========================================================
	// Single settings in tbl_values
	// ===========================================================

	/** The value stored under name, or def when there is none. */
	String getValue(String name, String def) {
		Cursor c = db.query("tbl_values", new String[] {"val"}, "name = ?", new String[] {name}, null, null, "id");
		String res = def;
		if (c.moveToFirst() && !c.isNull(0)) res = c.getString(0);
		c.close();
		return res;
	}

	/** Updates the row of name, or inserts it when there is none. */
	boolean setValue(String name, String val) {
		ContentValues cv = new ContentValues();
		cv.put("val", val);
		if (db.update("tbl_values", cv, "name = ?", new String[] {name}) > 0) return true;
		cv.put("name", name);
		return db.insert("tbl_values", null, cv) >= 0;
	}

	int getIntValue(String name, int def) {
		try {
			return Integer.parseInt(getValue(name, Integer.toString(def)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	// ===========================================================
	// The user and the cigarettes
	// ===========================================================

	/** A column of the single tbl_user row. */
	String getUserField(String column) {
		Cursor c = db.query("tbl_user", new String[] {column}, "id = 1", null, null, null, null);
		String res = null;
		if (c.moveToFirst()) res = c.getString(0);
		c.close();
		return res;
	}

	boolean setUserField(String column, String val) {
		ContentValues cv = new ContentValues();
		cv.put(column, val);
		return db.update("tbl_user", cv, "id = 1", null) > 0;
	}

	/** The cigarette the calculations use: the one chosen in the options. */
	public String getBaseCiga() {
		return getUserField("ciga");
	}

	/** The cigarette last smoked from the main screen; the base cigarette while there is none. */
	public String getTempCiga() {
		String temp = getUserField("temp_ciga");
		Cursor c = db.query("tbl_usercigalist", new String[] {"id"}, "name = ?", new String[] {temp}, null, null, null);
		boolean known = c.moveToFirst();
		c.close();
		return known ? temp : getBaseCiga();
	}

	public String getBaseCurrency() {
		return getUserField("currency");
	}

	/** 0 when the week starts on Sunday, 1 on Monday. */
	public int getStartWeekDay() {
		return getIntValue("start_week_day", 1);
	}

	/** The hour the user's day starts at. */
	public int getUserDay() {
		return getIntValue("user_day", 0);
	}

	/**
	 * Stores one smoke of the user's cigarette at the given local date and time ("yyyy-MM-dd
	 * HH:mm:ss", null for now) with its nicotine, tar, pack size and pack price. Returns the new
	 * row's id, -1 when the cigarette is not in the user's list or the insert fails.
	 */
	public long insertSmoke(String ciga, String date, boolean manual) {
		ContentValues cv = new ContentValues();
		long id = -1;
		if (putCigaFigures(cv, ciga)) {
			if (date != null) cv.put("date", date);
			cv.put("manual", manual ? 1 : 0);
			id = db.insert("tbl_smoke", null, cv);
		}
		if (id >= 0 && date == null) setUserField("temp_ciga", ciga);
		return id;
	}

	/**
	 * Puts the name, ciga_id, nicotine, tar, pack size and pack price of the user's cigarette into
	 * a smoke's values; false when it is not in the user's list.
	 */
	boolean putCigaFigures(ContentValues cv, String ciga) {
		Cursor c = db.query("tbl_usercigalist", new String[] {"ciga_id", "nicotine", "tar", "cage", "price"},
				"name = ?", new String[] {ciga}, null, null, null);
		boolean found = c.moveToFirst();
		if (found) {
			cv.put("ciga", ciga);
			cv.put("ciga_id", c.getDouble(0));
			cv.put("nicotine", c.getDouble(1));
			cv.put("tar", c.getDouble(2));
			cv.put("cage", c.getDouble(3));
			cv.put("price", c.getDouble(4));
		}
		c.close();
		return found;
	}

	// ===========================================================
	// Periods and counts
	// ===========================================================

	/** SQL modifiers that move 'now' to the start of the period, by the user's day and week. */
	private String periodStart(int period) {
		int dayHours = getUserDay();
		String start = "datetime('now','localtime','-" + dayHours + " hours','start of day'";
		if (period == PERIOD_WEEK) {
			// weekday N moves forward to the next such day; six days back gives the last one
			start += ",'-6 days','weekday " + getStartWeekDay() + "'";
		} else if (period == PERIOD_MONTH) {
			start += ",'start of month'";
		} else if (period == PERIOD_TOTAL) {
			return "'0000-00-00'";
		}
		return start + ",'+" + dayHours + " hours')";
	}

	/** Cursor over count, money, nicotine and tar of the smokes of the period. */
	private float[] getPeriodSums(int period) {
		Cursor c = db.rawQuery("SELECT count(*), total(price/cage), total(nicotine), total(tar) FROM tbl_smoke WHERE date >= "
				+ periodStart(period), null);
		float[] res = new float[4];
		if (c.moveToFirst()) {
			for (int i = 0; i < 4; i++) res[i] = c.getFloat(i);
		}
		c.close();
		return res;
	}

	/** Number of smokes in the period (PERIOD_TODAY .. PERIOD_TOTAL). */
	public int getCCount(int period) {
		return (int) getPeriodSums(period)[0];
	}

	/** Seconds since the last smoke, -1 when there is none. */
	public long getLastSmokeTimestampSQL() {
		Cursor c = db.rawQuery("SELECT strftime('%s','now','localtime') - strftime('%s',max(date)) FROM tbl_smoke", null);
		long res = -1;
		if (c.moveToFirst() && !c.isNull(0)) res = c.getLong(0);
		c.close();
		return res;
	}

	// ===========================================================
	// Info lines
	// ===========================================================

	/** The id of the info line at this position (1..5). */
	public int getInterfaceLineId(int position) {
		Cursor c = db.query("tbl_interface", new String[] {"interface_id"}, "position = ?",
				new String[] {Integer.toString(position)}, null, null, null);
		int res = 0;
		if (c.moveToFirst()) res = c.getInt(0);
		c.close();
		return res;
	}

	/** The ids of the five info lines in their order. */
	public int[] getInterfaceLinesId() {
		int[] res = new int[5];
		for (int i = 0; i < 5; i++) res[i] = getInterfaceLineId(i + 1);
		return res;
	}

	/** The label of an info line id, full or short; empty for an unknown id. */
	public String getInterfaceLabel(int id, boolean full) {
		int[] lbl = null;
		if (id >= 0 && id < INTERFACE_LABELS.length) lbl = INTERFACE_LABELS[id];
		else if (id >= 101 && id <= 105) lbl = TASK_LABELS[id - 101];
		if (lbl == null) return "";
		return mContext.getString(full ? lbl[1] : lbl[0]);
	}

	/** Label, value and extra (unit) of the info line at this position (1..5). */
	public String[] getInterfaceData(int position) {
		int id = getInterfaceLineId(position);
		String[] res = getInterfaceValue(id);
		return new String[] {getInterfaceLabel(id, false), res[0], res[1]};
	}

	/** Value and extra of one info line id. */
	String[] getInterfaceValue(int id) {
		String currency = getBaseCurrency();
		String mg = mContext.getString(R.string.value_mg);
		float[] sums;
		switch (id) {
		case 1: case 2: case 3: case 4:
			sums = getPeriodSums(id == 1 ? PERIOD_TOTAL : id - 1);
			return new String[] {Integer.toString((int) sums[0]), ""};
		case 5: case 6: case 7: case 8:
			sums = getPeriodSums(id - 4);
			return new String[] {String.format("%.2f", sums[1]), currency};
		case 9:
			long last = getLastSmokeTimestampSQL();
			return new String[] {last < 0 ? "?" : formatedTimeLong(formatedTimeLong(last)), ""};
		case 10:
			return new String[] {formatedTimeLong(formatedTimeLong(getAverageInterval(PERIOD_TODAY))), ""};
		case 11:
			return new String[] {formatedTimeLong(formatedTimeLong(getOneSmokeTime())), ""};
		case 12: case 13: case 14:
			sums = getPeriodSums(id == 12 ? PERIOD_TODAY : id == 13 ? PERIOD_MONTH : PERIOD_TOTAL);
			return new String[] {formatedTimeLong(formatedTimeLong((long) sums[0] * getOneSmokeTime())), ""};
		case 15: case 16:
			sums = getPeriodSums(id == 15 ? PERIOD_MONTH : PERIOD_TOTAL);
			return new String[] {String.format("%.1f / %.1f", sums[2], sums[3]), mg};
		case 17:
			return new String[] {String.format("%.2f", getAverageMonthMoney()), currency};
		case 101: case 102: case 103: case 104: case 105:
			return getTaskLineValue(id);
		default:
			return new String[] {"", ""};
		}
	}

	/** Average seconds between the smokes of the period, 0 with fewer than two. */
	private long getAverageInterval(int period) {
		Cursor c = db.rawQuery("SELECT count(*), strftime('%s',max(date)) - strftime('%s',min(date)) FROM tbl_smoke WHERE date >= "
				+ periodStart(period), null);
		long res = 0;
		if (c.moveToFirst() && c.getInt(0) > 1) res = c.getLong(1) / (c.getInt(0) - 1);
		c.close();
		return res;
	}

	/** Average seconds of one smoke as timed by the user, 5 minutes until one was timed. */
	long getOneSmokeTime() {
		Cursor c = db.query("tbl_user", new String[] {"time", "time_count"}, "id = 1", null, null, null, null);
		long res = 300;
		if (c.moveToFirst() && c.getInt(1) > 0) res = c.getLong(0) / c.getInt(1);
		c.close();
		return res;
	}

	/** Money of all smokes spread over the months since the first one. */
	private float getAverageMonthMoney() {
		Cursor c = db.rawQuery("SELECT total(price/cage), julianday('now','localtime') - julianday(min(date)) FROM tbl_smoke", null);
		float res = 0;
		if (c.moveToFirst() && !c.isNull(1)) res = c.getFloat(0) / Math.max(1f, c.getFloat(1) / 30f);
		c.close();
		return res;
	}

	// ===========================================================
	// Time formats
	// ===========================================================

	/** Splits seconds into days, hours, minutes and seconds. */
	public int[] formatedTimeLong(long sec) {
		if (sec < 0) sec = 0;
		return new int[] {(int) (sec / 86400), (int) (sec % 86400 / 3600), (int) (sec % 3600 / 60), (int) (sec % 60)};
	}

	public int[] formatedTimeLong(int sec) {
		return formatedTimeLong((long) sec);
	}

	/** Days, hours and minutes as text, e.g. "2d 3h 15m"; seconds only under a minute. */
	public String formatedTimeLong(int[] t) {
		StringBuilder sb = new StringBuilder();
		if (t[0] > 0) sb.append(t[0]).append(mContext.getString(R.string.short_day)).append(' ');
		if (t[0] > 0 || t[1] > 0) sb.append(t[1]).append(mContext.getString(R.string.short_hour)).append(' ');
		if (sb.length() == 0 && t[2] == 0) return t[3] + mContext.getString(R.string.short_second);
		return sb.append(t[2]).append(mContext.getString(R.string.short_minute)).toString();
	}

	// ===========================================================
	// No-smoke mode
	// ===========================================================

	public boolean getNoSmokeMode() {
		return "1".equals(getUserField("nosmoke"));
	}

	// ===========================================================
	// Quitting
	// ===========================================================

	/** Whole hours without smoking at which the checkpoints 1..26 are reached. */
	static final int[] CHECKPOINT_HOURS = {1, 8, 12, 24, 48, 72, 96, 120, 168, 240, 336, 504, 720, 1440,
		2160, 4320, 6480, 8760, 17520, 26280, 43800, 61320, 87600, 105120, 131400, 175200};

	/** Seconds since the start of the no-smoke period, 0 when there is none. */
	public int getNoSmokeSec() {
		Cursor c = db.rawQuery("SELECT strftime('%s','now','localtime') - strftime('%s',start_date) FROM tbl_nosmoke ORDER BY id DESC LIMIT 1", null);
		int res = 0;
		if (c.moveToFirst() && !c.isNull(0)) res = Math.max(0, c.getInt(0));
		c.close();
		return res;
	}

	/** The checkpoint reached after this many whole hours: 0 before the first, 26 from the last on. */
	public int getNoSmokeCurrentCP(int hours) {
		int cp = 0;
		while (cp < CHECKPOINT_HOURS.length && hours >= CHECKPOINT_HOURS[cp]) cp++;
		return cp;
	}

	/** Seconds from sec (time without smoking) to the checkpoint after cp, -1 when cp is the last. */
	public int getNoSmokeNextCPTime(int cp, int sec) {
		if (cp >= CHECKPOINT_HOURS.length) return -1;
		return CHECKPOINT_HOURS[cp] * 3600 - sec;
	}

	/**
	 * Label, value and extra of the five no-smoke lines: cigarettes not smoked, money kept,
	 * nicotine and tar not taken, time not spent smoking; from the rates stored when the period began.
	 */
	public String[][] getNoSmokeInfo() {
		float[] rate = new float[5];
		Cursor c = db.rawQuery("SELECT ciga_in_hour, money_in_hour, nicotine_in_hour, tar_in_hour, onecigatime FROM tbl_nosmoke ORDER BY id DESC LIMIT 1", null);
		if (c.moveToFirst()) {
			for (int i = 0; i < 5; i++) rate[i] = c.getFloat(i);
		}
		c.close();
		float hours = getNoSmokeSec() / 3600f;
		String mg = mContext.getString(R.string.value_mg);
		return new String[][] {
			{mContext.getString(R.string.noSmokeInfo_line1), Integer.toString((int) (rate[0] * hours)), ""},
			{mContext.getString(R.string.noSmokeInfo_line2), String.format("%.2f", rate[1] * hours), getBaseCurrency()},
			{mContext.getString(R.string.noSmokeInfo_line3), String.format("%.1f", rate[2] * hours), mg},
			{mContext.getString(R.string.noSmokeInfo_line4), String.format("%.1f", rate[3] * hours), mg},
			{mContext.getString(R.string.noSmokeInfo_line5), formatedTimeLong(formatedTimeLong((long) (rate[0] * hours * rate[4]))), ""}
		};
	}

	/** Checkpoint notifications are on unless the user switched them off. */
	public boolean getNoSmokeNotic() {
		return getIntValue("nosmoke_notic", 1) == 1;
	}

	/** The checkpoint was notified or shown: cp is not above the last one marked. */
	public boolean isNSNoticSent(int cp) {
		return cp <= getIntValue("nosmoke_notic_sent", 0);
	}

	/** Marks the checkpoints up to cp as notified; 0 clears the mark. */
	public void setNSNoticSent(int cp) {
		setValue("nosmoke_notic_sent", Integer.toString(cp));
	}

	// ===========================================================
	// Tasks
	// ===========================================================
	// tbl_task holds a row a task: 1 the daily limit (task: cigarettes a day at the start, discr:
	// fewer by each period, unit: the period, 0 a day, 1 a week, 2 a month), 2 the interval
	// (task: minutes between two cigarettes at the start, discr: minutes longer by each period,
	// unit, dop1: notify "1"/"0"), 3 the quit date (task: unix seconds, dop1: notify), 4 the
	// pause hours of task 2 (task: from hour, discr: to hour, unit: 1 on). Periods count from the
	// user day of start_date. tbl_stress holds what broke a rule: task_id, smoke_id of task 2,
	// val: cigarettes past task 1's limit or seconds too early for task 2.

	/** Most seconds in getTask3info()[4], so that TaskService's milliseconds fit an int. */
	private static final int TASK3_MAX_SEC = 999999;

	/** {start_date, task, discr, unit, dop1} of a task, numbers as text; null when it is not set. */
	String[] getTaskRow(int taskId) {
		Cursor c = db.rawQuery("SELECT start_date, task || '', discr || '', unit || '', dop1 FROM tbl_task WHERE task_id = ? ORDER BY id DESC LIMIT 1",
				new String[] {Integer.toString(taskId)});
		String[] res = null;
		if (c.moveToFirst()) res = new String[] {c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)};
		c.close();
		return res;
	}

	/** Whole periods (unit 0 days, 1 weeks, 2 months) from the user day of start to today's. */
	private int getPassedUnits(String start, int unit) {
		String shift = "-" + getUserDay() + " hours";
		Cursor c = db.rawQuery("SELECT julianday(d1) - julianday(d0), (strftime('%Y',d1) - strftime('%Y',d0)) * 12"
				+ " + strftime('%m',d1) - strftime('%m',d0) - (strftime('%d',d1) < strftime('%d',d0))"
				+ " FROM (SELECT date('now','localtime',?) AS d1, date(?,?) AS d0)", new String[] {shift, start, shift});
		c.moveToFirst();
		int res = unit == 2 ? c.getInt(1) : c.getInt(0) / (unit == 1 ? 7 : 1);
		c.close();
		return Math.max(0, res);
	}

	/** The moment ("yyyy-MM-dd HH:mm:ss") the user day n periods after start's begins. */
	private String getUnitsLater(String start, int unit, int n) {
		int hours = getUserDay();
		String step = unit == 2 ? "+" + n + " months" : "+" + (unit == 1 ? 7 * n : n) + " days";
		Cursor c = db.rawQuery("SELECT datetime(date(?,?),?,?)", new String[] {start, "-" + hours + " hours", step, "+" + hours + " hours"});
		c.moveToFirst();
		String res = c.getString(0);
		c.close();
		return res;
	}

	private int countSmokesSince(String since) {
		return (int) DatabaseUtils.queryNumEntries(db, "tbl_smoke", "date >= ?", new String[] {since});
	}

	/** A number as the task screens show and parse it: "15", "14.5". */
	private static String num(float val) {
		return new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US)).format(val);
	}

	/** "yyyy-MM-dd HH:mm:ss" in the dateFormat of the texts. */
	private String getTaskDate(String datetime) {
		try {
			return new SimpleDateFormat(mContext.getString(R.string.dateFormat), Locale.getDefault())
					.format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(datetime));
		} catch (ParseException e) {
			return datetime;
		}
	}

	/**
	 * Task 1, the daily limit, as {0 start date (dateFormat), 1 today's limit, 2 fewer by, 3 period
	 * (index of taskTimeUnits), 4 cigarettes still allowed today, 5 start "yyyy-MM-dd HH:mm:ss",
	 * 6 "complete" or "fail" once the limit is down to 0, else null}; all null without a task 1.
	 * [1] is exact ("14.5"), for display rounded ("15"). [4] comes only with today while the task
	 * runs: the rounded limit less today's cigarettes, negative past the limit, for display not
	 * below 0. The task ends on the user day its rounded limit reaches 0; a cigarette from then on
	 * fails it.
	 */
	public String[] getTask1info(boolean today, boolean display) {
		String[] res = new String[7];
		String[] row = getTaskRow(1);
		if (row == null) return res;
		float start = Float.parseFloat(row[1]);
		float decr = Float.parseFloat(row[2]);
		int unit = Integer.parseInt(row[3]);
		float limit = Math.max(0, start - decr * getPassedUnits(row[0], unit));
		int limitInt = Math.round(limit);
		res[0] = getTaskDate(row[0]);
		res[1] = display ? Integer.toString(limitInt) : num(limit);
		res[2] = num(decr);
		res[3] = row[3];
		res[5] = row[0];
		if (limitInt <= 0) {
			// the first period whose limit rounds to 0
			String end = getUnitsLater(row[0], unit, decr > 0 ? (int) Math.floor((start - 0.5f) / decr) + 1 : 0);
			res[6] = countSmokesSince(end.compareTo(row[0]) > 0 ? end : row[0]) > 0 ? "fail" : "complete";
		} else if (today) {
			int left = limitInt - getCCount(PERIOD_TODAY);
			res[4] = Integer.toString(display ? Math.max(0, left) : left);
		}
		return res;
	}

	/**
	 * Task 1 with todayCount cigarettes today: 0 no limit applies (none, failed or under today's
	 * limit), 1 today's limit is reached, so one more is stress, 2 complete: no more smoking.
	 */
	public int getTask1State(int todayCount) {
		String[] info = getTask1info(false, false);
		if (info[0] == null || "fail".equals(info[6])) return 0;
		if ("complete".equals(info[6])) return 2;
		return todayCount >= Math.round(Float.parseFloat(info[1])) ? 1 : 0;
	}

	/**
	 * Progress of task 1 in percent: the share of the cigarettes since its start (since) that kept
	 * the daily limit, 100 without any; -1000 (no value) without a limit or a start.
	 */
	public int getTask1Stress(String limit, String since) {
		if (limit == null || since == null) return -1000;
		int smokes = countSmokesSince(since);
		if (smokes == 0) return 100;
		Cursor c = db.rawQuery("SELECT total(val) FROM tbl_stress WHERE task_id = 1 AND date >= ?", new String[] {since});
		c.moveToFirst();
		int stress = c.getInt(0);
		c.close();
		return Math.round(100f * (smokes - stress) / smokes);
	}

	private boolean insertStress(int taskId, long smokeId, int val, String dop) {
		ContentValues cv = new ContentValues();
		cv.put("task_id", taskId);
		cv.put("smoke_id", smokeId);
		cv.put("val", val);
		cv.put("dop", dop);
		return db.insert("tbl_stress", null, cv) >= 0;
	}

	/** Records as stress of the task the cigarettes of number past the left ones (null: all). */
	public boolean setTaskStress(int taskId, int number, String left) {
		int over = number - (left == null ? 0 : Math.max(0, Integer.parseInt(left)));
		return over > 0 && insertStress(taskId, 0, over, left);
	}

	/** One cigarette past task 1's limit, as the widgets record it after the smoke. */
	public boolean setTask1Stress() {
		return setTaskStress(1, 1, null);
	}

	/** Task 4, the pause hours of task 2: {1 on or 0 off, from hour, to hour}; {0, 0, 8} unset. */
	public int[] getTask4info() {
		String[] row = getTaskRow(4);
		if (row == null) return new int[] {0, 0, 8};
		return new int[] {Integer.parseInt(row[3]), (int) Float.parseFloat(row[1]), (int) Float.parseFloat(row[2])};
	}

	/** Task 4 pauses task 2 in this hour: from <= hour < to, over midnight when from > to. */
	private boolean isTask2Paused() {
		int[] t4 = getTask4info();
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (t4[0] != 1) return false;
		return t4[1] < t4[2] ? hour >= t4[1] && hour < t4[2] : hour >= t4[1] || hour < t4[2];
	}

	/**
	 * Task 2, the least time between two cigarettes, as {0 start date (dateFormat), 1 interval now
	 * in minutes, 2 minutes longer by each period, 3 period (index of taskIntervalUnits), 4 seconds
	 * until the next cigarette, 5 notify "1"/"0", 6 start "yyyy-MM-dd HH:mm:ss", 7 interval now as
	 * text}; all null without a task 2. current: [1] exact ("62.5") and [4] counted; else [1] in
	 * whole minutes, as the editor takes it, and [4] null. [4] counts from the last cigarette and
	 * is 0 once the interval is over; null before any cigarette and while task 4 pauses task 2.
	 */
	public String[] getTask2info(boolean current) {
		String[] res = new String[8];
		String[] row = getTaskRow(2);
		if (row == null) return res;
		float decr = Float.parseFloat(row[2]);
		float interval = Float.parseFloat(row[1]) + decr * getPassedUnits(row[0], Integer.parseInt(row[3]));
		res[0] = getTaskDate(row[0]);
		res[1] = current ? num(interval) : Integer.toString(Math.round(interval));
		res[2] = num(decr);
		res[3] = row[3];
		long last = getLastSmokeTimestampSQL();
		if (current && last >= 0 && !isTask2Paused()) res[4] = Long.toString(Math.max(0, Math.round(interval * 60) - last));
		res[5] = "1".equals(row[4]) ? "1" : "0";
		res[6] = row[0];
		res[7] = formatedTimeLong(formatedTimeLong(Math.round(interval * 60)));
		return res;
	}

	/** Task 2 before a cigarette: {interval now in seconds, seconds still to wait, 0 when none}; null without a task 2. */
	public int[] getTask2State() {
		String[] info = getTask2info(true);
		if (info[0] == null) return null;
		return new int[] {Math.round(Float.parseFloat(info[1]) * 60), info[4] == null ? 0 : Integer.parseInt(info[4])};
	}

	/** Records the cigarette smokeId as stress of task 2 when it came left seconds too early. */
	public boolean setTask2Stress(int left, long smokeId) {
		return left > 0 && insertStress(2, smokeId, left, null);
	}

	/**
	 * Task 3, the quit date, as {0 the date in unix seconds, 1 seconds left until it, 2 failed: 1
	 * when a cigarette was smoked from the date on, 3 notify 1/0, 4 seconds left, at most 999999};
	 * all 0 without a task 3.
	 */
	public int[] getTask3info() {
		int[] res = new int[5];
		String[] row = getTaskRow(3);
		if (row == null) return res;
		res[0] = (int) Double.parseDouble(row[1]);
		res[1] = (int) (res[0] - System.currentTimeMillis() / 1000);
		String end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(res[0] * 1000L));
		if (res[1] <= 0 && countSmokesSince(end) > 0) res[2] = 1;
		res[3] = "1".equals(row[4]) ? 1 : 0;
		res[4] = Math.min(res[1], TASK3_MAX_SEC);
		return res;
	}

	/** Task 3's date has come and nothing was smoked since: the user quit. */
	public boolean isTask3Complete() {
		int[] info = getTask3info();
		return info[0] != 0 && info[1] <= 0 && info[2] == 0;
	}

	/** Seconds in their largest whole unit, e.g. "2h" for 2h 40m, for a widget's countdown. */
	public String getFloorTime(int sec) {
		int[] t = formatedTimeLong(sec);
		if (t[0] > 0) return t[0] + mContext.getString(R.string.short_day);
		if (t[1] > 0) return t[1] + mContext.getString(R.string.short_hour);
		if (t[2] > 0) return t[2] + mContext.getString(R.string.short_minute);
		return t[3] + mContext.getString(R.string.short_second);
	}

	/** Whether TaskService told about the end of task 2 or 3 already. */
	public boolean isTaskNoticSent(int taskId) {
		return "1".equals(getValue("task" + taskId + "_notic_sent", "0"));
	}

	/** Marks task 2's or 3's notification as sent or not; task 0 means both. */
	public void setTaskNoticSent(int taskId, boolean sent) {
		for (int id = 2; id <= 3; id++) {
			if (taskId == 0 || taskId == id) setValue("task" + id + "_notic_sent", sent ? "1" : "0");
		}
	}

	/**
	 * Value and extra of the task lines: 101 cigarettes left today "/ today's limit", 102 task 1's
	 * progress in percent, 103 task 2's interval now, 104 the time until the next cigarette, 105
	 * the time until the quit date. A line whose task is not set or not running shows "-", an
	 * ended task its result.
	 */
	private String[] getTaskLineValue(int id) {
		String none = "-";
		if (id <= 102) {
			String[] t1 = getTask1info(true, true);
			if (t1[6] != null) return new String[] {mContext.getString("fail".equals(t1[6]) ? R.string.task1_fail : R.string.task1_complete), ""};
			if (id == 101) return t1[4] == null ? new String[] {none, ""} : new String[] {t1[4], "/ " + t1[1]};
			int stress = getTask1Stress(t1[1], t1[5]);
			return new String[] {stress == -1000 ? none : Math.max(0, stress) + "%", ""};
		}
		if (id <= 104) {
			String[] t2 = getTask2info(true);
			String val = id == 103 ? t2[7] : t2[4] == null ? null : formatedTimeLong(formatedTimeLong(Long.parseLong(t2[4])));
			return new String[] {val == null ? none : val, ""};
		}
		int[] t3 = getTask3info();
		if (t3[0] == 0) return new String[] {none, ""};
		if (t3[2] == 1) return new String[] {mContext.getString(R.string.task1_fail), ""};
		return new String[] {t3[1] > 0 ? formatedTimeLong(formatedTimeLong(t3[1])) : mContext.getString(R.string.task3_complete), ""};
	}

	// ===========================================================
	// Options
	// ===========================================================

	/** The store's product id of the pro version. */
	static final String PRO_VERSION_ID = "pro_version";

	/** 1 when the store answers that the pro version is paid, else 0. */
	public int getProversionStatus() {
		return BillingStore.isPurchased(PRO_VERSION_ID) ? 1 : 0;
	}

	// ===========================================================
	// Widgets
	// ===========================================================

	/**
	 * Records one smoke now, as the main screen's button does with the cigarette it selects: the
	 * one smoked last, else the base one. Returns the new row's id, -1 when nothing was recorded.
	 */
	public long setSRecord() {
		return insertSmoke(getTempCiga(), null, false);
	}

	/**
	 * Adds one timed smoke of sec seconds to the user's smoking time, whose average
	 * getOneSmokeTime gives. A timer stopped before it counted a second is refused.
	 */
	public boolean setSmokeTime(int sec) {
		if (sec <= 0) return false;
		SQLiteStatement st = db.compileStatement("UPDATE tbl_user SET time = time + ?, time_count = time_count + 1 WHERE id = 1");
		st.bindLong(1, sec);
		return st.executeUpdateDelete() > 0;
	}
}
