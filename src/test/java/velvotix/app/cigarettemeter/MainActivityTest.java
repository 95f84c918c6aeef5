/*
 * Tests the main screen's smoke button and its five configurable info lines with Robolectric
 * against the app's database. Test data goes in through helpers that open their own database
 * connection, separate from the activity's `db`, and results are read back through either
 * connection. Which metric each line shows comes from `tbl_interface` rows keyed by position, and
 * the screen reloads them on resume.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import billing.BillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Adds a brand to the user's list with its nicotine, tar, pack size in cage and pack price;
	 * callers run it before starting activities so the screens find the brand when they load.
	 */
	static void addUserCiga(String name, float nicotine, float tar, int cage, float price) {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("nicotine", nicotine);
		cv.put("tar", tar);
		cv.put("cage", cage);
		cv.put("price", price);
		db.insert("tbl_usercigalist", null, cv);
		db.close();
	}

	/** Runs SQL on a connection of its own, as the app's other parts would; the first column of the first row. */
	static String sql(String query) {
		SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		Cursor c = db.rawQuery(query, null);
		// moveToFirst also makes SQLite run the statement, so the helper serves UPDATE and INSERT
		// too; those return no row and so give null.
		String res = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		db.close();
		return res;
	}

	@Test
	public void smokeButtonStoresTheSmokeAndCountsItToday() {
		addUserCiga("Camel", 0.8f, 10f, 20, 5f);
		addUserCiga("Winston", 0.5f, 6f, 25, 4f);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// line 1 is today's count by default
		assertEquals("0", ((TextView) main.findViewById(R.id.txtMaininfoLine1Val)).getText().toString());

		Spinner spn = (Spinner) main.findViewById(R.id.spnCigaMain);
		// Position 1 picks the second brand added, so the stored row must carry that brand's
		// values and not the first brand's.
		spn.setSelection(1);
		main.findViewById(R.id.btnQuickSmoke).performClick();

		Cursor c = main.db.rawQuery("SELECT ciga, nicotine, tar, cage, price, date, manual, date(date) = date('now','localtime') FROM tbl_smoke", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("Winston", c.getString(0));
		assertEquals(0.5f, c.getFloat(1), 0.001f);
		assertEquals(6f, c.getFloat(2), 0.001f);
		assertEquals(25f, c.getFloat(3), 0.001f);
		assertEquals(4f, c.getFloat(4), 0.001f);
		// Column 6 is the manual flag, 0 for the quick button; column 7 is 1 when the stored date
		// is today's local date.
		assertEquals(0, c.getInt(6));
		assertEquals(1, c.getInt(7));
		c.close();
		assertEquals("1", ((TextView) main.findViewById(R.id.txtMaininfoLine1Val)).getText().toString());
		// line 2 is today's money: one of 25 cigarettes at 4 a pack
		assertEquals("0.16", ((TextView) main.findViewById(R.id.txtMaininfoLine2Val)).getText().toString());
	}

	@Test
	public void infoLinesFollowTblInterfaceAndRefreshOnResume() {
		addUserCiga("Camel", 0.8f, 10f, 20, 5f);
		ActivityController<MainActivity> ctrl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = ctrl.get();
		main.findViewById(R.id.btnQuickSmoke).performClick();
		main.findViewById(R.id.btnQuickSmoke).performClick();

		ContentValues cv = new ContentValues();
		cv.put("interface_id", 16);
		main.db.update("tbl_interface", cv, "position = 3", null);
		cv.put("interface_id", 0);
		main.db.update("tbl_interface", cv, "position = 5", null);
		ctrl.pause().resume();

		assertEquals(main.getString(R.string.infoline_nictar_total), ((TextView) main.findViewById(R.id.txtMaininfoLine3)).getText().toString());
		// Two smokes of 0.8 mg nicotine and 10 mg tar give 1.6 / 20.0.
		assertEquals("1.6 / 20.0", ((TextView) main.findViewById(R.id.txtMaininfoLine3Val)).getText().toString());
		assertEquals(main.getString(R.string.value_mg), ((TextView) main.findViewById(R.id.txtMaininfoLine3Val_dop)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.layMaininfoLine5).getVisibility());
		// line 1 today, line 4 time since the last smoke (just now)
		assertEquals("2", ((TextView) main.findViewById(R.id.txtMaininfoLine1Val)).getText().toString());
		// Only the seconds suffix is checked, because the elapsed time depends on when the test
		// runs.
		assertTrue(((TextView) main.findViewById(R.id.txtMaininfoLine4Val)).getText().toString().endsWith("s"));
	}

	@Test
	public void line5ShowsOnlyWithThePaidProVersion() {
		addUserCiga("Camel", 0.8f, 10f, 20, 5f);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.GONE, main.findViewById(R.id.layMaininfoLine5).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layMaininfoLine4).getVisibility());

		// Paid status is a static test switch, so it is set before a new activity is built and
		// undone in finally, together with advertOff, so that it does not carry over into other
		// tests.
		BillingStore.setPaidForTest(DataHelper.PRO_VERSION_ID, true);
		try {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertEquals(View.VISIBLE, main.findViewById(R.id.layMaininfoLine5).getVisibility());
			assertEquals(main.getInterfaceData(5)[0], ((TextView) main.findViewById(R.id.txtMaininfoLine5)).getText().toString());
		} finally {
			BillingStore.setPaidForTest(DataHelper.PRO_VERSION_ID, false);
			BaseActivity.advertOff = false;
		}
	}
}
