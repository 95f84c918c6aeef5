package velvotix.app.cigarettemeter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import billing.BillingStore;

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
		Cursor c = db.query("tbl_usercigalist", new String[] {"ciga_id", "nicotine", "tar", "cage", "price"},
				"name = ?", new String[] {ciga}, null, null, null);
		long id = -1;
		if (c.moveToFirst()) {
			ContentValues cv = new ContentValues();
			cv.put("ciga", ciga);
			cv.put("ciga_id", c.getFloat(0));
			cv.put("nicotine", c.getFloat(1));
			cv.put("tar", c.getFloat(2));
			cv.put("cage", c.getFloat(3));
			cv.put("price", c.getFloat(4));
			if (date != null) cv.put("date", date);
			cv.put("manual", manual ? 1 : 0);
			id = db.insert("tbl_smoke", null, cv);
		}
		c.close();
		if (id >= 0 && date == null) setUserField("temp_ciga", ciga);
		return id;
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
	// Options
	// ===========================================================

	/** The store's product id of the pro version. */
	static final String PRO_VERSION_ID = "pro_version";

	/** 1 when the store answers that the pro version is paid, else 0. */
	public int getProversionStatus() {
		return BillingStore.isPurchased(PRO_VERSION_ID) ? 1 : 0;
	}
}
