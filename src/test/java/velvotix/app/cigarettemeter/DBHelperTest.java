/*
 * Builds databases by hand in the shapes that versions 1 and 2 left behind, stamps their version,
 * closes them and reopens them through DBHelper so its upgrade runs. The tests then count
 * catalogue rows, renamed brands, help flags and new tables. A third test opens a fresh database
 * and checks that it ends with the same catalogue as an upgrade from version 1.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	/** A database as version 1 (or 2, with the second list) left it: no task tables. */
	private SQLiteDatabase oldDatabase(Context ctx, int version) {
		// This is opened without the helper, so only the tables created below exist; the name has
		// to be the one DBHelper opens, or the reopen at the end would not find them.
		SQLiteDatabase db = ctx.openOrCreateDatabase("CIGA_DB", Context.MODE_PRIVATE, null);
		db.execSQL("create table tbl_user (id integer primary key,name text DEFAULT NULL,ciga text DEFAULT '',temp_ciga text DEFAULT 'Undefined Cigarettes',currency text DEFAULT USD,price float DEFAULT 0,created DATE DEFAULT (datetime('now','localtime')),nosmoke integer DEFAULT 0,time integer DEFAULT 0,time_count integer DEFAULT 0);");
		db.execSQL("create table tbl_ciga (id integer primary key AUTOINCREMENT NOT NULL,name text,nicotine integer DEFAULT 0,tar integer DEFAULT 0,cage integer DEFAULT 20,ciga_id float, brand_id integer);");
		db.execSQL("create table tbl_values (id integer primary key AUTOINCREMENT NOT NULL,name text,val text DEFAULT NULL);");
		// the first list as version 1 had it, KENT under its old name
		db.execSQL("INSERT INTO tbl_ciga (ciga_id, brand_id, name, nicotine, tar, cage) VALUES (1.1, 1, 'Marlboro', 0.8, 10, 20),"
				+ " (1.2, 1, 'Marlboro Gold', 0.6, 8, 20), (2.1, 2, 'Camel', 0.8, 10, 20), (3.1, 3, 'KENT Convertibles', 0.5, 6, 20)");
		// Version 2 also carried the second cigarette list, loaded through the helper's own XML
		// loader, and a help flag set to '0'.
		if (version == 2) {
			new DBHelper(ctx).createCigaList(db, ctx.getResources().getXml(R.xml.ciga_list_dop1));
			db.execSQL("INSERT INTO tbl_values (name, val) VALUES ('helppages_display', '0')");
		}
		// The stored version makes the helper's reopen run its upgrade from here rather than
		// create tables; this handle is closed first so the helper opens the file afresh.
		db.setVersion(version);
		db.close();
		return new DBHelper(ctx).getWritableDatabase();
	}

	/**
	 * A null where clause counts every row of the table.
	 */
	private static long count(SQLiteDatabase db, String table, String where, String... args) {
		return DatabaseUtils.queryNumEntries(db, table, where, args);
	}

	@Test
	public void upgradeFromVersion1AddsBothListsRenamesKentAndMakesTaskTables() {
		Context ctx = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = oldDatabase(ctx, 1);
		assertEquals(3, db.getVersion());
		// Four rows go in by hand and eight come out, so the upgrade adds rows from both lists.
		assertEquals(8, count(db, "tbl_ciga", null));
		assertEquals(0, count(db, "tbl_ciga", "name = ?", "KENT Convertibles"));
		assertEquals(1, count(db, "tbl_ciga", "name = ?", "KENT iSwitch Silver"));
		assertEquals(0, count(db, "tbl_task", null));
		// Selecting a named column fails if tbl_stress or its smoke_id column is missing, so
		// running the query is itself the schema check.
		Cursor c = db.rawQuery("SELECT smoke_id FROM tbl_stress", null);
		c.close();
		assertEquals(1, count(db, "tbl_values", "name = ? AND val = ?", "helppages_display", "1"));
	}

	@Test
	public void upgradeFromVersion2AddsOnlyTheSecondListAndKeepsOneHelpFlag() {
		Context ctx = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = oldDatabase(ctx, 2);
		assertEquals(8, count(db, "tbl_ciga", null));
		// The KENT rename happens only on the way up from version 1; here the old name stays.
		assertEquals(1, count(db, "tbl_ciga", "name = ?", "KENT Convertibles"));
		// the flag row is updated in place by the upgrade
		assertEquals(1, count(db, "tbl_values", "name = ?", "helppages_display"));
		assertEquals(1, count(db, "tbl_values", "name = ? AND val = ?", "helppages_display", "1"));
		assertEquals(0, count(db, "tbl_stress", null));
	}

	@Test
	public void newDatabaseHoldsTheUserTheCurrentCatalogueAndTheDefaultLines() {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		assertEquals(1, count(db, "tbl_user", "id = 1"));
		// the same 8 as after an upgrade from version 1
		assertEquals(8, count(db, "tbl_ciga", null));
		assertEquals(0, count(db, "tbl_ciga", "name = ?", "KENT Convertibles"));
		assertEquals(1, count(db, "tbl_ciga", "name = ?", "KENT iSwitch Silver"));
		assertEquals(1, count(db, "tbl_ciga", "name = ? AND cage = 25", "Pall Mall"));
		// Reads the default lines in display order, so the expected ids are compared as a
		// sequence.
		Cursor c = db.rawQuery("SELECT interface_id FROM tbl_interface ORDER BY position", null);
		int[] ids = new int[c.getCount()];
		for (int i = 0; c.moveToNext(); i++) ids[i] = c.getInt(0);
		c.close();
		org.junit.Assert.assertArrayEquals(new int[] {2, 5, 10, 9, 11}, ids);
	}
}
