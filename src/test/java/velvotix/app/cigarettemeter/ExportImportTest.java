/*
 * Tests the CSV export and import of smoking records through one fixed file on external storage.
 * Export writes a header and one row per smoke, newest first, then offers the file through a share
 * chooser. Import reads the file back, skips rows that fail a check or are already stored, reports
 * its counts in a toast and moves the registration date back to the earliest smoke. Failure
 * dialogs, the storage permission screen and the two-tab screen are covered as well. setUp and
 * run() together make each tab's task finish within one click and one looper idle.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

	/**
	 * The header the export is expected to write, and the first row of the CSVs written below.
	 */
	private static final String[] HEADER = {EIActivity.COLUMN_NAME_1, EIActivity.COLUMN_NAME_2, EIActivity.COLUMN_NAME_3,
			EIActivity.COLUMN_NAME_4, EIActivity.COLUMN_NAME_5, EIActivity.COLUMN_NAME_6, EIActivity.COLUMN_NAME_8,
			EIActivity.COLUMN_NAME_9};

	/**
	 * The database is opened in setUp and closed in tearDown; the activities read the rows
	 * inserted through it.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		// Storage is reported as mounted so the tabs treat external storage as available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the export and import tasks run on the calling thread; their results wait for the looper
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		db = new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
	}

	@After
	public void tearDown() {
		db.close();
	}

	private static void grantStorage() {
		// With the permission already held, the tabs skip the permission screen, which the last
		// test shows being started otherwise.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	private static File csvFile() {
		// Export and import share this one path, so an import after an export reads what it wrote.
		return new File(Environment.getExternalStorageDirectory(), "cigarette_analytics_stats.csv");
	}

	private void addSmoke(String ciga, float nicotine, float tar, int cage, float price, String date, int manual) {
		ContentValues cv = new ContentValues();
		cv.put("ciga", ciga);
		cv.put("nicotine", nicotine);
		cv.put("tar", tar);
		cv.put("cage", cage);
		cv.put("price", price);
		cv.put("date", date);
		cv.put("manual", manual);
		db.insert("tbl_smoke", null, cv);
	}

	/** The smokes as text, oldest first. */
	private String smokes() {
		Cursor c = db.rawQuery("SELECT ciga, nicotine, tar, cage, price, date, manual FROM tbl_smoke ORDER BY date", null);
		StringBuilder res = new StringBuilder();
		while (c.moveToNext()) {
			// A comma follows each of the first six columns and a newline follows the seventh,
			// giving one line per smoke.
			for (int i = 0; i < c.getColumnCount(); i++) res.append(c.getString(i)).append(i < 6 ? "," : "\n");
		}
		c.close();
		return res.toString();
	}

	private static void writeCsv(String[]... rows) throws IOException {
		// Overwrites any file left by an earlier step.
		CSVWriter w = new CSVWriter(new FileWriter(csvFile()));
		for (String[] row : rows) w.writeNext(row);
		w.close();
	}

	/** Starts a tab, presses its OK button and lets the task finish. */
	private static <T extends Activity> T run(Class<T> cls, int btnOk) {
		T a = Robolectric.buildActivity(cls).setup().get();
		a.findViewById(btnOk).performClick();
		// Without this idle, the toast, dialog and finish checks after run() would find the task's
		// result still pending.
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	/** The text of the import's failure dialog. */
	private static String failDialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		// The failure dialog's message sits in its textView1.
		return ((TextView) d.findViewById(R.id.textView1)).getText().toString();
	}

	/**
	 * The listed shadows replace the tab and activity-group classes so that the tab host builds
	 * its child tab screens in this test.
	 */
	@Test
	@Config(shadows = {TabShadows.RealTabActivity.class, TabShadows.RealActivityGroup.class, TabShadows.RealTabHost.class,
			TabShadows.RealTabSpec.class, TabShadows.RoboLocalActivityManager.class})
	public void screenHoldsExportAndImportTabsAndMarksTheCurrentOne() {
		EIActivity ei = Robolectric.buildActivity(EIActivity.class).setup().get();
		TabHost host = ei.getTabHost();
		// There are two tabs, the second labelled as import; export starts as the current tab, on
		// the selected background.
		assertEquals(2, host.getTabWidget().getChildCount());
		assertEquals(ei.getString(R.string.ei_import_lbl),
				((TextView) host.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).getText().toString());
		assertTrue(ei.getLocalActivityManager().getCurrentActivity() instanceof TabExportActivity);
		assertEquals(R.drawable.tabhost_bg_selected_selector, shadowOf(host.getTabWidget().getChildAt(0).getBackground()).getCreatedFromResId());

		// Switching to import moves the selected background from the first tab to the second.
		host.setCurrentTab(1);
		assertTrue(ei.getLocalActivityManager().getCurrentActivity() instanceof TabImportActivity);
		assertEquals(R.drawable.tabhost_bg_selector, shadowOf(host.getTabWidget().getChildAt(0).getBackground()).getCreatedFromResId());
		assertEquals(R.drawable.tabhost_bg_selected_selector, shadowOf(host.getTabWidget().getChildAt(1).getBackground()).getCreatedFromResId());
	}

	@Test
	public void exportWritesOneRowPerSmokeAndHandsTheFileToASendIntent() throws IOException {
		grantStorage();
		addSmoke("Camel", 0.8f, 10f, 20, 5f, "2024-01-05 08:30:00", 0);
		addSmoke("Winston", 0.5f, 6f, 25, 4f, "2024-01-06 09:15:00", 1);
		TabExportActivity a = run(TabExportActivity.class, R.id.export_btnOk);

		CSVReader r = new CSVReader(new FileReader(csvFile()));
		List<String[]> rows = r.readAll();
		r.close();
		// A header row plus one row per smoke.
		assertEquals(3, rows.size());
		assertArrayEquals(HEADER, rows.get(0));
		// Rows run newest first, with a running number from 1 in column 0; columns 1, 6 and 7 hold
		// the name, the date and the manual flag.
		assertEquals(Arrays.asList("1", "Winston", "2024-01-06 09:15:00", "1"),
				Arrays.asList(rows.get(1)[0], rows.get(1)[1], rows.get(1)[6], rows.get(1)[7]));
		// Column 4 carries the pack size, 20 for Camel.
		assertEquals(Arrays.asList("2", "Camel", "20", "2024-01-05 08:30:00", "0"),
				Arrays.asList(rows.get(2)[0], rows.get(2)[1], rows.get(2)[4], rows.get(2)[6], rows.get(2)[7]));
		// Nicotine is compared as a number, with a tolerance, not as text.
		assertEquals(0.8f, Float.parseFloat(rows.get(2)[2]), 0.0001f);

		// The started activity is a chooser wrapping ACTION_SEND, with the file's Uri as
		// EXTRA_STREAM; a success toast shows and the tab finishes.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(csvFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(a.getString(R.string.ei_export_succResult), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
	}

	@Test
	public void importOfTheExportBringsTheSmokesBackOnceAndMovesTheRegDateBack() {
		grantStorage();
		addSmoke("Camel", 0.8f, 10f, 20, 5f, "2024-01-05 08:30:00", 0);
		addSmoke("Winston", 0.5f, 0f, 25, 4f, "2024-01-06 09:15:00", 1);
		addSmoke("Camel", 0.8f, 10f, 20, 5f, "2024-01-06 21:40:00", 0);
		// The snapshot taken before the export is compared with the table after a full delete and
		// an import.
		String before = smokes();
		run(TabExportActivity.class, R.id.export_btnOk);
		db.delete("tbl_smoke", null, null);

		TabImportActivity a = run(TabImportActivity.class, R.id.import_btnOk);
		assertEquals(a.getString(R.string.ei_import_succResult), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// Every column of all three rows comes back, including a tar of zero and the manual flag.
		assertEquals(before, smokes());
		// the user was registered today; the statistics now start at the earliest smoke
		assertEquals("2024-01-05 08:30:00", DatabaseUtils.stringForQuery(db, "SELECT created FROM tbl_user WHERE id = 1", null));

		// Importing the same file again adds nothing; the toast's counts are 0, 3 and 3: none
		// added, three read, three skipped.
		TabImportActivity again = run(TabImportActivity.class, R.id.import_btnOk);
		assertEquals(before, smokes());
		assertEquals(again.getString(R.string.ei_import_badResult, 0, 3, 3), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void importSkipsBadRowsAndSmokesAlreadyThereAndCountsThem() throws IOException {
		grantStorage();
		addSmoke("Camel", 0.8f, 10f, 20, 5f, "2024-03-01 10:00:00", 0);
		char[] longName = new char[129];
		Arrays.fill(longName, 'a');
		// Rows 1 and 2 are valid; rows 3 to 10 each differ from a valid row in one field: the same
		// smoke as the one already stored, zero nicotine, text in tar, zero pack size, empty
		// price, a date without a time, manual set to 2, and a 129-character name.
		writeCsv(HEADER,
				new String[] {"1", "Camel", "0.8", "10", "20", "5", "2024-03-02 10:00:00", "0"},
				// tar may be zero, the seconds may be left out
				new String[] {"2", "Light", "0.1", "0", "20", "3.5", "2024-03-02 11:00", "1"},
				new String[] {"3", "Camel", "0.8", "10", "20", "5", "2024-03-01 10:00:00", "0"},
				new String[] {"4", "Camel", "0", "10", "20", "5", "2024-03-03 10:00:00", "0"},
				new String[] {"5", "Camel", "0.8", "ten", "20", "5", "2024-03-03 11:00:00", "0"},
				new String[] {"6", "Camel", "0.8", "10", "0", "5", "2024-03-03 12:00:00", "0"},
				new String[] {"7", "Camel", "0.8", "10", "20", "", "2024-03-03 13:00:00", "0"},
				new String[] {"8", "Camel", "0.8", "10", "20", "5", "2024-03-03", "0"},
				new String[] {"9", "Camel", "0.8", "10", "20", "5", "2024-03-03 14:00:00", "2"},
				new String[] {"10", new String(longName), "0.8", "10", "20", "5", "2024-03-03 15:00:00", "0"});

		TabImportActivity a = run(TabImportActivity.class, R.id.import_btnOk);
		// Two rows added, ten read and eight skipped.
		assertEquals(a.getString(R.string.ei_import_badResult, 2, 10, 8), ShadowToast.getTextOfLatestToast());
		// The smoke added in this test plus the two imported ones.
		assertEquals(3, DatabaseUtils.queryNumEntries(db, "tbl_smoke"));
		// The Light row keeps its date exactly as written, without seconds, and keeps its zero
		// tar.
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "tbl_smoke", "ciga = 'Light' AND tar = 0 AND manual = 1 AND date = '2024-03-02 11:00'"));
	}

	@Test
	public void missingEmptyOrBrokenFileShowsItsMessageAndImportsNothing() throws IOException {
		grantStorage();
		// With no file the dialog names error1, and pressing its positive button finishes the tab.
		csvFile().delete();
		TabImportActivity a = run(TabImportActivity.class, R.id.import_btnOk);
		String txt = a.getString(R.string.ei_failimport_dialog_txt);
		assertEquals(String.format(txt, a.getString(R.string.ei_failimport_dialog_error1)), failDialogText());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());

		// A header with no rows gives error3.
		writeCsv(HEADER);
		run(TabImportActivity.class, R.id.import_btnOk);
		assertEquals(String.format(txt, a.getString(R.string.ei_failimport_dialog_error3)), failDialogText());

		// a row with too few columns rolls back the rows read before it
		writeCsv(HEADER, new String[] {"1", "Camel", "0.8", "10", "20", "5", "2024-03-02 10:00:00", "0"},
				new String[] {"2", "Camel", "0.8"});
		run(TabImportActivity.class, R.id.import_btnOk);
		// A short row gives error2.
		assertEquals(String.format(txt, a.getString(R.string.ei_failimport_dialog_error2)), failDialogText());
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "tbl_smoke"));
	}

	@Test
	public void exportWithoutSmokesSaysSoAndWritesOnlyTheHeader() throws IOException {
		grantStorage();
		TabExportActivity a = run(TabExportActivity.class, R.id.export_btnOk);
		assertEquals(a.getString(R.string.ei_emptyDataMsg), ShadowToast.getTextOfLatestToast());
		// With no smokes no chooser is started, yet the file is still written with its header
		// alone.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		CSVReader r = new CSVReader(new FileReader(csvFile()));
		assertEquals(1, r.readAll().size());
		r.close();
	}

	@Test
	public void storageIsAskedForAndARefusalShowsTheAlertAndClosesTheTab() {
		// without the permission the tab asks the permission screen first
		TabImportActivity imp = run(TabImportActivity.class, R.id.import_btnOk);
		// The intent started for a result targets AccessAllowResultActivity and is reused below to
		// build that screen.
		Intent ask = shadowOf(imp).getNextStartedActivityForResult().intent;
		assertEquals(AccessAllowResultActivity.class.getName(), ask.getComponent().getClassName());

		AccessAllowResultActivity perm = Robolectric.buildActivity(AccessAllowResultActivity.class, ask).setup().get();
		// Only READ_EXTERNAL_STORAGE is requested.
		String[] asked = shadowOf(perm).getLastRequestedPermission().requestedPermissions;
		assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, asked);
		// A denial finishes the permission screen with RESULT_CANCELED.
		perm.onRequestPermissionsResult(shadowOf(perm).getLastRequestedPermission().requestCode, asked,
				new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(Activity.RESULT_CANCELED, shadowOf(perm).getResultCode());
		assertTrue(perm.isFinishing());

		// The cancel reaching the tab shows the "No permission" alert, and its negative button
		// finishes the tab with RESULT_CANCELED.
		shadowOf(imp).receiveResult(ask, Activity.RESULT_CANCELED, null);
		ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("No permission", alert.getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(imp.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(imp).getResultCode());

		// a granted permission starts the export
		AccessAllowResultActivity perm2 = Robolectric.buildActivity(AccessAllowResultActivity.class, ask).setup().get();
		perm2.onRequestPermissionsResult(shadowOf(perm2).getLastRequestedPermission().requestCode, asked,
				new int[] {PackageManager.PERMISSION_GRANTED});
		// A grant finishes the permission screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(perm2).getResultCode());
		// The app itself still holds no permission, so this tab asks again; handing it RESULT_OK
		// runs the export, which finds no smokes.
		TabExportActivity exp = run(TabExportActivity.class, R.id.export_btnOk);
		Intent ask2 = shadowOf(exp).getNextStartedActivityForResult().intent;
		shadowOf(exp).receiveResult(ask2, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(exp.getString(R.string.ei_emptyDataMsg), ShadowToast.getTextOfLatestToast());
	}
}
