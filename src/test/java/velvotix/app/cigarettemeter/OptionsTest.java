/*
 * Covers the options screens with Robolectric: the cigarette list with its add, edit and delete
 * flow, the display lines, the pro purchase, the reset pages and the tabbed options container.
 * Screens that start one another are built by hand from the started intents, and results are
 * handed back with receiveResult, so each hand-off is checked on both sides. Spinner selections,
 * clicks and dialog buttons are followed by running the main looper, so that work posted to the
 * main thread finishes before the next check. Setup and checks go through the shared sql helper on
 * its own connection, and the static flags the tests touch are reset after every test.
 */
package velvotix.app.cigarettemeter;

import static velvotix.app.cigarettemeter.MainActivityTest.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import billing.BillingStore;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

	/**
	 * Runs after every test, because paid status and these BaseActivity fields are static and
	 * would otherwise carry over to the next test.
	 */
	@After
	public void unpaid() {
		BillingStore.setPaidForTest(DataHelper.PRO_VERSION_ID, false);
		BaseActivity.advertOff = false;
		BaseActivity.mainCigaListMustRefresh = false;
		BaseActivity.noSmokeModeStatic = false;
		BaseActivity.noSmokeInterfaceMustRefresh = false;
	}

	private static void idle() {
		// Runs every task queued on the main looper, so effects that the screens post rather than
		// perform at once are visible to the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * setup runs create, start and resume; idling afterwards finishes anything queued during
	 * startup.
	 */
	private static <T extends Activity> T start(Class<T> cls) {
		T a = Robolectric.buildActivity(cls).setup().get();
		idle();
		return a;
	}

	/**
	 * Idles after selecting because a Spinner reports a new selection through the looper rather
	 * than at once.
	 */
	private static void select(Activity a, int spinner, int position) {
		((Spinner) a.findViewById(spinner)).setSelection(position);
		idle();
	}

	/**
	 * Leaves the looper alone; every use here is followed by a click, which idles.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static void clickDialog(int button) {
		// Acts on the most recently shown alert dialog, so it must be called before any other
		// dialog opens.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	/** Two user cigarettes, Camel the base one. */
	private static void twoCigas() {
		MainActivityTest.addUserCiga("Camel", 0.8f, 10f, 20, 5f);
		MainActivityTest.addUserCiga("Winston", 0.5f, 6f, 25, 4f);
		// Makes the first brand the user's base cigarette in tbl_user.
		sql("UPDATE tbl_user SET ciga = 'Camel'");
	}

	@Test
	public void aBrandFromTheListIsAddedWithItsPriceAndBecomesTheBaseOne() {
		twoCigas();
		OptionsCigaActivity opts = start(OptionsCigaActivity.class);
		click(opts, R.id.btnCigaAdd);
		// Add starts the cigarette screen for a result; the request is kept so that the reply can
		// be handed back to the options screen below.
		ShadowActivity.IntentForResult req = shadowOf(opts).getNextStartedActivityForResult();
		CustomCigaActivity ciga = Robolectric.buildActivity(CustomCigaActivity.class, req.intent).setup().get();
		idle();
		Spinner list = (Spinner) ciga.findViewById(R.id.spnCigalist);
		// Entry 0 of the brand list is the custom-entry item, and known brands follow it.
		assertEquals(ciga.getString(R.string.customCigaItem), list.getItemAtPosition(0));
		int marlboroGold = -1;
		// Finds the brand by name rather than by a fixed index, so the test does not depend on the
		// list's order or length.
		for (int i = 0; i < list.getCount(); i++) if ("Marlboro Gold".equals(list.getItemAtPosition(i))) marlboroGold = i;
		select(ciga, R.id.spnCigalist, marlboroGold);
		// Picking a listed brand fills the name and nicotine fields from the list, while the price
		// is left for the user to type.
		assertEquals("Marlboro Gold", ((EditText) ciga.findViewById(R.id.customCigaBrandInput)).getText().toString());
		assertEquals("0.6", ((EditText) ciga.findViewById(R.id.customCigaNicotineInput)).getText().toString());
		type(ciga, R.id.customCigaPriceInput, "6.5");
		click(ciga, R.id.customCigaCompleteBtn);

		// Completing the form finishes the cigarette screen, and its result is read only after
		// that.
		assertTrue(ciga.isFinishing());
		// Delivers the cigarette screen's result to the options screen, as the framework would
		// after finish.
		shadowOf(opts).receiveResult(req.intent, shadowOf(ciga).getResultCode(), shadowOf(ciga).getResultIntent());
		idle();
		// The stored row keeps the listed nicotine of 0.6 and the typed price of 6.5, next to the
		// tar, pack size and id that came with the list entry.
		assertEquals("0.6|8|20|6.5|1.2", sql("SELECT nicotine || '|' || tar || '|' || cage || '|' || price || '|' || ciga_id FROM tbl_usercigalist WHERE name = 'Marlboro Gold'"));
		assertEquals("Marlboro Gold", ((Spinner) opts.findViewById(R.id.spnCigarette)).getSelectedItem());
		// The new brand is also written to tbl_user as the base one.
		assertEquals("Marlboro Gold", sql("SELECT ciga FROM tbl_user"));
		assertEquals(opts.getString(R.string.addNewCigaComplete), ShadowToast.getTextOfLatestToast());
		assertTrue(BaseActivity.mainCigaListMustRefresh);
	}

	@Test
	public void theCigaretteScreenAsksForANameAndNicotineAndRefusesATakenName() {
		twoCigas();
		CustomCigaActivity ciga = start(CustomCigaActivity.class);
		String fill = ciga.getString(R.string.addNewCiga_enterDataMsg);
		// A name made only of spaces is refused in the same way as an empty one.
		type(ciga, R.id.customCigaBrandInput, "  ");
		type(ciga, R.id.customCigaNicotineInput, "0.7");
		type(ciga, R.id.customCigaTarInput, "9");
		type(ciga, R.id.customCigaCageInput, "20");
		type(ciga, R.id.customCigaPriceInput, "5");
		click(ciga, R.id.customCigaCompleteBtn);
		assertEquals(fill, ShadowToast.getTextOfLatestToast());
		// The field that fails gets the focus: the name here, and nicotine in the next attempt.
		assertTrue(ciga.findViewById(R.id.customCigaBrandInput).isFocused());

		type(ciga, R.id.customCigaBrandInput, "Own");
		type(ciga, R.id.customCigaNicotineInput, "");
		// Clearing the toasts makes the next assertion see a new toast, because the message text
		// is the same as before.
		ShadowToast.reset();
		click(ciga, R.id.customCigaCompleteBtn);
		assertEquals(fill, ShadowToast.getTextOfLatestToast());
		assertTrue(ciga.findViewById(R.id.customCigaNicotineInput).isFocused());
		assertFalse(ciga.isFinishing());

		// a name the user already has
		type(ciga, R.id.customCigaBrandInput, "Camel");
		type(ciga, R.id.customCigaNicotineInput, "0.7");
		click(ciga, R.id.customCigaCompleteBtn);
		// An existing name opens a dialog instead of a toast; its positive button only closes it,
		// and the screen stays open for another try.
		assertEquals(ciga.getString(R.string.dialog10text), ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);

		// 3 mg or more is asked about; yes keeps it
		type(ciga, R.id.customCigaBrandInput, "Own");
		type(ciga, R.id.customCigaNicotineInput, "3.5");
		click(ciga, R.id.customCigaCompleteBtn);
		// Completion waits for the confirm dialog, and only its positive button finishes the
		// screen.
		assertFalse(ciga.isFinishing());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ciga.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ciga).getResultCode());
		Intent res = shadowOf(ciga).getResultIntent();
		assertEquals("Own", res.getStringExtra("name"));
		assertEquals(3.5f, res.getFloatExtra("nicotine", 0), 0.001f);
		// A typed brand comes back with ciga_id 0; the default of -1 makes a missing extra fail
		// the check.
		assertEquals(0f, res.getFloatExtra("ciga_id", -1), 0.001f);
	}

	@Test
	public void editingTheBaseCigaretteRenamesItAndKeepsItTheBaseOne() {
		twoCigas();
		OptionsCigaActivity opts = start(OptionsCigaActivity.class);
		click(opts, R.id.btnCigaEdit);
		ShadowActivity.IntentForResult req = shadowOf(opts).getNextStartedActivityForResult();
		// Edit passes the base brand's name, so the cigarette screen knows which row it replaces.
		assertEquals("Camel", req.intent.getStringExtra("oldCigaName"));
		CustomCigaActivity ciga = Robolectric.buildActivity(CustomCigaActivity.class, req.intent).setup().get();
		// In edit mode the brand list is hidden and the fields start from the stored row, as the
		// prefilled price of 5 shows.
		assertEquals(View.GONE, ciga.findViewById(R.id.spnCigalist).getVisibility());
		assertEquals(5f, Float.parseFloat(((EditText) ciga.findViewById(R.id.customCigaPriceInput)).getText().toString()), 0.001f);
		type(ciga, R.id.customCigaBrandInput, "Camel Blue");
		type(ciga, R.id.customCigaPriceInput, "5.5");
		click(ciga, R.id.customCigaCompleteBtn);

		shadowOf(opts).receiveResult(req.intent, shadowOf(ciga).getResultCode(), shadowOf(ciga).getResultIntent());
		idle();
		assertEquals("5.5", sql("SELECT price FROM tbl_usercigalist WHERE name = 'Camel Blue'"));
		// Renaming replaces the row rather than adding one, so no row keeps the old name.
		assertEquals("0", sql("SELECT count(*) FROM tbl_usercigalist WHERE name = 'Camel'"));
		assertEquals("Camel Blue", sql("SELECT ciga FROM tbl_user"));
		assertEquals("Camel Blue", ((Spinner) opts.findViewById(R.id.spnCigarette)).getSelectedItem());
		assertEquals(opts.getString(R.string.editCigaComplete), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletingTheBaseCigaretteMovesTheBaseAndTheLastOneStays() {
		twoCigas();
		OptionsCigaActivity opts = start(OptionsCigaActivity.class);
		assertEquals(View.VISIBLE, opts.findViewById(R.id.btnCigaDelete).getVisibility());
		// dialogs closed with Back, then asked for again on another brand, name that brand
		select(opts, R.id.spnCigarette, 1);
		click(opts, R.id.btnCigaInfo);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		click(opts, R.id.btnCigaDelete);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		select(opts, R.id.spnCigarette, 0);
		click(opts, R.id.btnCigaInfo);
		// The info dialog now names the first brand, so it is built for the current selection and
		// not reused from the earlier one.
		assertEquals("Camel", ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.txtTipsNum)).getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		click(opts, R.id.btnCigaDelete);
		assertEquals(String.format(opts.getString(R.string.dialog9text_v2), "Camel"),
				((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// Only the second brand is left, and it becomes both the base brand and the selected one.
		assertEquals("Winston", sql("SELECT group_concat(name) FROM tbl_usercigalist"));
		assertEquals("Winston", sql("SELECT ciga FROM tbl_user"));
		assertEquals("Winston", ((Spinner) opts.findViewById(R.id.spnCigarette)).getSelectedItem());
		// The toast names the deleted brand through its format string.
		assertEquals(String.format(opts.getString(R.string.dialog9delComplete), "Camel"), ShadowToast.getTextOfLatestToast());
		// one left: it can't be deleted
		assertEquals(View.GONE, opts.findViewById(R.id.btnCigaDelete).getVisibility());
		// Neither call deletes anything: the last brand stays and an unknown name matches no row,
		// so the count is still 1. The method returns 3 and 0 for these two cases.
		assertEquals(3, opts.deleteCigaBrand("Winston"));
		assertEquals(0, opts.deleteCigaBrand("Unknown"));
		assertEquals("1", sql("SELECT count(*) FROM tbl_usercigalist"));
	}

	@Test
	public void baseCigaretteCurrencyWeekStartAndUserDayAreSaved() {
		twoCigas();
		// The user-day spinner is open only to paid users, so paid status is switched on first.
		BillingStore.setPaidForTest(DataHelper.PRO_VERSION_ID, true);
		// temp_ciga gets a value so the test can show that choosing a base brand clears it to an
		// empty string.
		sql("UPDATE tbl_user SET temp_ciga = 'Camel'");
		// The main screen is built before the change, so its later resume has to pick up the new
		// base brand.
		ActivityController<MainActivity> mainCtrl = Robolectric.buildActivity(MainActivity.class).setup();
		OptionsCigaActivity opts = start(OptionsCigaActivity.class);
		select(opts, R.id.spnCigarette, 1);
		assertEquals("Winston", sql("SELECT ciga FROM tbl_user"));
		assertEquals("", sql("SELECT temp_ciga FROM tbl_user"));

		Spinner cur = (Spinner) opts.findViewById(R.id.spnCurrency);
		// USD is the default currency, and position 1 stores EUR.
		assertEquals("USD", cur.getSelectedItem());
		select(opts, R.id.spnCurrency, 1);
		assertEquals("EUR", sql("SELECT currency FROM tbl_user"));

		select(opts, R.id.spnWeekday, 0);
		assertEquals("0", sql("SELECT val FROM tbl_values WHERE name = 'start_week_day'"));
		// The week start also goes into a static field, which is set back to 1 at the end so that
		// later tests start from that value.
		assertEquals(0, BaseActivity.startWeekDay);
		select(opts, R.id.spnUserDay, 5);
		assertEquals("5", sql("SELECT val FROM tbl_values WHERE name = 'user_day'"));

		// the main screen picks the new base cigarette
		mainCtrl.pause().resume();
		assertEquals("Winston", ((Spinner) mainCtrl.get().findViewById(R.id.spnCigaMain)).getSelectedItem());
		BaseActivity.startWeekDay = 1;
	}

	@Test
	@Config(shadows = {TabShadows.RealTabActivity.class, TabShadows.RealActivityGroup.class, TabShadows.RealTabHost.class,
			TabShadows.RealTabSpec.class, TabShadows.RoboLocalActivityManager.class})
	public void aFirstStartShowsTheHelpAndLeadsToAFirstCigaretteThatTheMainScreenThenSmokes() {
		// No brand exists yet, so this start counts as a first start and opens two screens by
		// itself.
		ActivityController<MainActivity> mainCtrl = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = mainCtrl.get();
		// the help on top, the options under it
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("autoShow", false));
		Intent in = shadowOf(main).getNextStartedActivity();
		assertEquals(OptionsActivity.class.getName(), in.getComponent().getClassName());
		OptionsActivity tabs = Robolectric.buildActivity(OptionsActivity.class, in).setup().get();
		idle();
		OptionsCigaActivity opts = (OptionsCigaActivity) tabs.getLocalActivityManager().getCurrentActivity();
		// The first start adds one to ads_counter; it is cleared by hand because the @After method
		// does not touch it.
		assertEquals(1, BaseActivity.ads_counter);
		BaseActivity.ads_counter = 0;
		// The options open with a dialog, and its positive button starts the cigarette screen
		// marked as the first cigarette.
		assertEquals(opts.getString(R.string.dialog3text), ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult req = shadowOf(opts).getNextStartedActivityForResult();
		assertTrue(req.intent.getBooleanExtra("firstciga", false));

		// the cigarette screen can't be left without one
		CustomCigaActivity ciga = Robolectric.buildActivity(CustomCigaActivity.class, req.intent).setup().get();
		// Cancel is refused while no brand exists, and a dialog explains why instead.
		click(ciga, R.id.customCigaCancelBtn);
		assertFalse(ciga.isFinishing());
		assertEquals(ciga.getString(R.string.dialog13text), ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString());
		Spinner list = (Spinner) ciga.findViewById(R.id.spnCigalist);
		for (int i = 0; i < list.getCount(); i++) if ("Camel".equals(list.getItemAtPosition(i))) select(ciga, R.id.spnCigalist, i);
		type(ciga, R.id.customCigaPriceInput, "5");
		click(ciga, R.id.customCigaCompleteBtn);
		assertTrue(ciga.isFinishing());
		// The first brand reaches the options through the same result hand-off as an ordinary add.
		shadowOf(opts).receiveResult(req.intent, shadowOf(ciga).getResultCode(), shadowOf(ciga).getResultIntent());
		idle();
		// Quit closes the whole options container.
		click(tabs, R.id.btnOptionsQuit);
		assertTrue(tabs.isFinishing());

		// back on the main screen: Smoke records the new cigarette, and Add smokes works
		mainCtrl.pause().resume();
		click(main, R.id.btnQuickSmoke);
		// One smoke of the new brand, read back as brand|count.
		assertEquals("Camel|1", sql("SELECT ciga || '|' || count(*) FROM tbl_smoke"));
		click(main, R.id.btnNavAddciga);
		CustomSmokeActivity add = Robolectric.buildActivity(CustomSmokeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Completing the add-smokes screen with its default values records a second smoke of the
		// same brand.
		click(add, R.id.btnCustomSmokeComplete);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		assertEquals("Camel|2", sql("SELECT ciga || '|' || count(*) FROM tbl_smoke"));
	}

	@Test
	public void aChangedDisplayLineShowsOnTheMainScreen() {
		twoCigas();
		ActivityController<MainActivity> mainCtrl = Robolectric.buildActivity(MainActivity.class).setup();
		OptionsDisplayActivity disp = start(OptionsDisplayActivity.class);
		Spinner line1 = (Spinner) disp.findViewById(R.id.spnInfoline1);
		assertEquals(disp.getString(R.string.infoline_cigacount_today_full), line1.getSelectedItem());
		select(disp, R.id.spnInfoline1, 16);
		select(disp, R.id.spnInfoline3, 0);
		assertEquals("16", sql("SELECT interface_id FROM tbl_interface WHERE position = 1"));
		assertEquals("0", sql("SELECT interface_id FROM tbl_interface WHERE position = 3"));

		mainCtrl.pause().resume();
		MainActivity main = mainCtrl.get();
		assertEquals(main.getString(R.string.infoline_nictar_total), ((TextView) main.findViewById(R.id.txtMaininfoLine1)).getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.layMaininfoLine3).getVisibility());
	}

	@Test
	public void activeTasksAddTheirLinesAtTheEndOfTheList() {
		// An active task row with id 2 adds two line entries after the standard INTERFACE_ID_LIST
		// ones.
		sql("INSERT INTO tbl_task (task_id, task) VALUES (2, 60)");
		ActivityController<OptionsDisplayActivity> ctrl = Robolectric.buildActivity(OptionsDisplayActivity.class).setup();
		idle();
		OptionsDisplayActivity disp = ctrl.get();
		Spinner line2 = (Spinner) disp.findViewById(R.id.spnInfoline2);
		assertEquals(DataHelper.INTERFACE_ID_LIST.length + 2, line2.getCount());
		// The last entry, at INTERFACE_ID_LIST.length + 1, is task 2's second line.
		assertEquals(disp.getString(R.string.infoline_task2b_full), line2.getItemAtPosition(DataHelper.INTERFACE_ID_LIST.length + 1));
		select(disp, R.id.spnInfoline2, DataHelper.INTERFACE_ID_LIST.length + 1);
		// The chosen task entry is stored as id 104, not as its spinner position.
		assertEquals("104", sql("SELECT interface_id FROM tbl_interface WHERE position = 2"));
		// each item is drawn in the colour of its group
		View task = line2.getAdapter().getDropDownView(DataHelper.INTERFACE_ID_LIST.length, null, line2);
		// Position INTERFACE_ID_LIST.length is the first task entry and position 1 is a standard
		// entry; the check is on the drawable resource each view's background was built from.
		assertEquals(R.drawable.spinneritem_task_selector, shadowOf(task.getBackground()).getCreatedFromResId());
		View count = line2.getAdapter().getDropDownView(1, null, line2);
		assertEquals(R.drawable.spinneritem_important_selector, shadowOf(count.getBackground()).getCreatedFromResId());

		// task 1 begins while the screen is away: its lines come before, line 2 keeps its entry
		ctrl.pause();
		sql("INSERT INTO tbl_task (task_id, task) VALUES (1, 10)");
		ctrl.resume();
		idle();
		// The selection is restored from the stored id 104 and not from the old position, which
		// now points at a different entry.
		assertEquals(disp.getString(R.string.infoline_task2b_full), line2.getSelectedItem());
		assertEquals("104", sql("SELECT interface_id FROM tbl_interface WHERE position = 2"));
	}

	@Test
	public void theMessageScreenBuildsItsMail() {
		WriteMsgActivity msg = start(WriteMsgActivity.class);
		type(msg, R.id.writeMsgInput, "Nice app");
		click(msg, R.id.writeMsgDialog_btnSend);
		Intent chooser = shadowOf(msg).getNextStartedActivity();
		// The message goes out through a chooser that wraps a plain-text ACTION_SEND with one
		// recipient and the typed text.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("Nice app", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(msg.isFinishing());
	}

	@Test
	public void rateOpensTheStorePageAndWriteOpensTheMessageScreen() {
		OptionsOtherActivity other = start(OptionsOtherActivity.class);
		click(other, R.id.btnGPRate);
		Intent rate = shadowOf(other).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Rating opens the store's web page for this app's package id with ACTION_VIEW.
		assertEquals("https://play.google.com/store/apps/details?id=velvotix.app.cigarettemeter", rate.getDataString());
		click(other, R.id.btnWriteMsg);
		assertEquals(WriteMsgActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void buyingEndsUnpaidAndTheProFeaturesStayClosed() {
		OptionsOtherActivity other = start(OptionsOtherActivity.class);
		// Buying asks first; the store is left unpaid here, so confirming ends in the error toast.
		click(other, R.id.btnAdvertOff);
		assertEquals(other.getString(R.string.optOther_aboutProDialog_txt), ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(other.getString(R.string.optOther_buyingError), ShadowToast.getTextOfLatestToast());
		assertFalse(BaseActivity.advertOff);
		assertFalse(other.isFinishing());
		// getProversionStatus gives 0 unpaid and 1 once paid, as the next test shows.
		assertEquals(0, other.dHelper.getProversionStatus());

		assertFalse(start(OptionsDisplayActivity.class).findViewById(R.id.spnInfoline5).isEnabled());
		OptionsCigaActivity opts = start(OptionsCigaActivity.class);
		assertFalse(opts.findViewById(R.id.spnUserDay).isEnabled());
		assertEquals(View.VISIBLE, opts.findViewById(R.id.optCiga_userdayNote).getVisibility());
		assertEquals(View.VISIBLE, start(OptionsOtherActivity.class).findViewById(R.id.btnAdvertOff).getVisibility());
		OptionsResetActivity reset = start(OptionsResetActivity.class);
		click(reset, R.id.btnEIStat);
		assertNull(shadowOf(reset).getNextStartedActivity());
		assertEquals(reset.getString(R.string.ei_needPro_dialog_txt), ((TextView) ShadowAlertDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void whenTheStoreSaysPaidTheProFeaturesOpen() {
		OptionsOtherActivity other = start(OptionsOtherActivity.class);
		click(other, R.id.btnAdvertOff);
		// Paid status is set after the purchase dialog opens but before its confirm, so the
		// confirm finds the purchase paid.
		BillingStore.setPaidForTest(DataHelper.PRO_VERSION_ID, true);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals(other.getString(R.string.optOther_buyingComplete), ShadowToast.getTextOfLatestToast());
		assertTrue(BaseActivity.advertOff);
		assertTrue(other.isFinishing());
		assertEquals(1, other.dHelper.getProversionStatus());

		OptionsDisplayActivity disp = start(OptionsDisplayActivity.class);
		assertTrue(disp.findViewById(R.id.spnInfoline5).isEnabled());
		assertEquals(View.GONE, disp.findViewById(R.id.optlblInfolineNote).getVisibility());
		OptionsCigaActivity opts = start(OptionsCigaActivity.class);
		assertTrue(opts.findViewById(R.id.spnUserDay).isEnabled());
		// The user-day note becomes INVISIBLE rather than GONE, while the line-5 note is GONE.
		assertEquals(View.INVISIBLE, opts.findViewById(R.id.optCiga_userdayNote).getVisibility());
		assertEquals(View.GONE, start(OptionsOtherActivity.class).findViewById(R.id.btnAdvertOff).getVisibility());
		OptionsResetActivity reset = start(OptionsResetActivity.class);
		click(reset, R.id.btnEIStat);
		assertEquals(EIActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
	}

	// ===========================================================
	// Reset
	// ===========================================================

	/** One smoke of Camel at this moment (an SQL datetime expression). */
	private static void smokeAt(String date) {
		// The date is pasted into the SQL as written, so literal dates must arrive quoted, as the
		// callers do.
		sql("INSERT INTO tbl_smoke (ciga, nicotine, tar, cage, price, date) VALUES ('Camel', 0.8, 10, 20, 5, " + date + ")");
	}

	private static OptionsResetActivity resetPage(int button) {
		OptionsResetActivity reset = start(OptionsResetActivity.class);
		click(reset, button);
		// Each reset button swaps the group of reset buttons for a details page.
		assertEquals(View.GONE, reset.findViewById(R.id.layResetGroup).getVisibility());
		assertEquals(View.VISIBLE, reset.findViewById(R.id.layDetailsGroup).getVisibility());
		return reset;
	}

	private static void confirm(OptionsResetActivity reset) {
		click(reset, R.id.btnComplete);
		// Every confirmed reset ends with the same success toast.
		assertEquals(reset.getString(R.string.optReset_successMsg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resettingTheSmokeTimeForgetsTheTimedSmokes() {
		// time and time_count get non-zero values so the reset has something to clear.
		sql("UPDATE tbl_user SET time = 900, time_count = 3");
		OptionsResetActivity reset = resetPage(R.id.btnResetTime);
		assertEquals(reset.getString(R.string.optResetTimeDescript), ((TextView) reset.findViewById(R.id.txtDetails)).getText().toString());
		// The time reset has no period to pick.
		assertEquals(View.GONE, reset.findViewById(R.id.layPeriod).getVisibility());
		confirm(reset);
		assertEquals("0|0", sql("SELECT time || '|' || time_count FROM tbl_user"));
		// After confirming, the page goes back to the group of reset buttons.
		assertEquals(View.VISIBLE, reset.findViewById(R.id.layResetGroup).getVisibility());
	}

	@Test
	public void resettingTheStatisticsDeletesTheSmokesOfTheChosenPeriod() {
		smokeAt("datetime('now','localtime')");
		smokeAt("datetime('now','localtime','-3 days')");
		// Smokes at 0, 3 and 40 days back, so each period choice below removes a different number
		// of them.
		smokeAt("datetime('now','localtime','-40 days')");
		OptionsResetActivity reset = resetPage(R.id.btnResetStat);
		assertEquals(View.VISIBLE, reset.findViewById(R.id.layPeriod).getVisibility());
		// today is the default
		assertEquals(1, ((Spinner) reset.findViewById(R.id.spnPeriod)).getSelectedItemPosition());
		confirm(reset);
		assertEquals("2", sql("SELECT count(*) FROM tbl_smoke"));

		click(reset, R.id.btnResetStat);
		// Position 2 reaches back far enough to take the three-day-old smoke but not the
		// forty-day-old one, which the query below still finds beyond 39 days.
		select(reset, R.id.spnPeriod, 2);
		confirm(reset);
		assertEquals("1", sql("SELECT count(*) FROM tbl_smoke WHERE date < datetime('now','localtime','-39 days')"));
		assertEquals("1", sql("SELECT count(*) FROM tbl_smoke"));

		click(reset, R.id.btnResetStat);
		// Position 0 is the whole time, and only this choice brings up the note.
		select(reset, R.id.spnPeriod, 0);
		assertEquals(View.VISIBLE, reset.findViewById(R.id.txtDetailsNote).getVisibility());
		// the note stays with the whole time after a look at another page
		click(reset, R.id.btnCancel);
		click(reset, R.id.btnResetTime);
		click(reset, R.id.btnCancel);
		click(reset, R.id.btnResetStat);
		assertEquals(View.VISIBLE, reset.findViewById(R.id.txtDetailsNote).getVisibility());
		confirm(reset);
		assertEquals("0", sql("SELECT count(*) FROM tbl_smoke"));
	}

	@Test
	public void aPeriodOfOwnDatesCountsItsDaysFromTheUserDayHour() {
		// User day 1 makes each day of an own-dates period begin at 01:00, which decides where the
		// smokes near midnight fall.
		sql("INSERT INTO tbl_values (name, val) VALUES ('user_day', '1')");
		// Smokes on both sides of 01:00 at each end of the range that is picked below.
		for (String d : new String[] {"2024-03-02 00:30:00", "2024-03-02 01:30:00", "2024-03-05 23:30:00", "2024-03-06 00:30:00", "2024-03-06 01:30:00"}) {
			smokeAt("'" + d + "'");
		}
		ActivityController<OptionsResetActivity> ctrl = Robolectric.buildActivity(OptionsResetActivity.class).setup();
		OptionsResetActivity reset = ctrl.get();
		click(reset, R.id.btnResetStat);
		Spinner period = (Spinner) reset.findViewById(R.id.spnPeriod);
		// The last period entry is the own-dates choice, and it shows the date button.
		select(reset, R.id.spnPeriod, period.getCount() - 1);
		assertEquals(View.VISIBLE, reset.findViewById(R.id.btnPeriod).getVisibility());
		click(reset, R.id.btnPeriod);
		// the date screen covers this one; back from it, the statistics page is still there
		ctrl.pause().stop().restart().resume();
		idle();
		assertEquals(View.VISIBLE, reset.findViewById(R.id.layDetailsGroup).getVisibility());
		Intent pick = shadowOf(reset).getNextStartedActivity();
		assertEquals(DateActivity.class.getName(), pick.getComponent().getClassName());
		// a day ago to today until the user picks other dates
		assertEquals(3, pick.getStringArrayExtra("start_date").length);

		// the dates come back in either order
		Intent picked = new Intent().putExtra("start_date", new String[] {"2024", "03", "05"}).putExtra("end_date", new String[] {"2024", "03", "02"});
		// The dates come back as year, month and day string arrays, with the start later than the
		// end here.
		shadowOf(reset).receiveResult(pick, Activity.RESULT_OK, picked);
		SimpleDateFormat f = new SimpleDateFormat(reset.getString(R.string.dateFormat));
		// The button shows the earlier date first; GregorianCalendar months count from 0, so 2 is
		// March.
		assertEquals(f.format(new GregorianCalendar(2024, 2, 2).getTime()) + " - " + f.format(new GregorianCalendar(2024, 2, 5).getTime()),
				((TextView) reset.findViewById(R.id.btnPeriod)).getText().toString());
		confirm(reset);
		// With days starting at 01:00, March 2 to 5 spans 2024-03-02 01:00 up to 2024-03-06 01:00.
		// So 01:30 on the 2nd, 23:30 on the 5th and 00:30 on the 6th are deleted, while 00:30 on
		// the 2nd (still part of March 1) and 01:30 on the 6th remain.
		assertEquals("2024-03-02 00:30:00,2024-03-06 01:30:00", sql("SELECT group_concat(date) FROM (SELECT date FROM tbl_smoke ORDER BY date)"));
	}

	@Test
	public void aFullResetEmptiesEverythingAndTheMainScreenStartsAnew() {
		twoCigas();
		smokeAt("datetime('now','localtime')");
		sql("INSERT INTO tbl_task (task_id, task) VALUES (1, 10)");
		sql("INSERT INTO tbl_stress (task_id, val) VALUES (1, '1')");
		sql("INSERT INTO tbl_nosmoke (ciga_in_hour) VALUES (1)");
		sql("INSERT INTO tbl_values (name, val) VALUES ('start_week_day', '0')");
		sql("UPDATE tbl_interface SET interface_id = 16 WHERE position = 1");
		// Fills every table and user setting that the full reset clears, including a creation time
		// in the past.
		sql("UPDATE tbl_user SET currency = 'EUR', nosmoke = 0, time = 900, time_count = 3, created = '2020-01-01 10:00:00'");
		ActivityController<MainActivity> mainCtrl = Robolectric.buildActivity(MainActivity.class).setup();

		OptionsResetActivity reset = resetPage(R.id.btnResetAll);
		assertEquals(reset.getString(R.string.optResetTotalDescript), ((TextView) reset.findViewById(R.id.txtDetails)).getText().toString());
		confirm(reset);
		for (String t : new String[] {"tbl_smoke", "tbl_usercigalist", "tbl_task", "tbl_stress", "tbl_nosmoke", "tbl_values"}) {
			assertEquals(t, "0", sql("SELECT count(*) FROM " + t));
		}
		// The first field is empty, not missing: a NULL ciga would make the whole concatenation
		// NULL, so the reset stores an empty brand name, and created moves to today.
		assertEquals("|USD|0|0|1", sql("SELECT ciga || '|' || currency || '|' || time || '|' || time_count || '|' || (date(created) = date('now','localtime')) FROM tbl_user"));
		// The five lines go back to their default ids, listed in position order.
		assertEquals("2,5,10,9,11", sql("SELECT group_concat(interface_id) FROM (SELECT interface_id FROM tbl_interface ORDER BY position)"));
		assertTrue(BaseActivity.noSmokeInterfaceMustRefresh);
		// After a full reset the options screen is started and the reset screen finishes.
		assertEquals(OptionsActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reset.isFinishing());

		mainCtrl.pause().resume();
		MainActivity main = mainCtrl.get();
		assertEquals(0, ((Spinner) main.findViewById(R.id.spnCigaMain)).getCount());
		assertEquals(main.getString(R.string.infoline_cigacount_today), ((TextView) main.findViewById(R.id.txtMaininfoLine1)).getText().toString());
		assertEquals("0", ((TextView) main.findViewById(R.id.txtMaininfoLine1Val)).getText().toString());
	}

	// ===========================================================
	// The options screen
	// ===========================================================

	@Test
	@Config(shadows = {TabShadows.RealTabActivity.class, TabShadows.RealActivityGroup.class, TabShadows.RealTabHost.class,
			TabShadows.RealTabSpec.class, TabShadows.RoboLocalActivityManager.class})
	public void theOptionsButtonOpensTheTabsWithHealthInPlaceOfDisplayWhenQuitting() {
		// Two brands prevent a first start, which would open the help and the options by itself.
		twoCigas();
		MainActivity main = start(MainActivity.class);
		click(main, R.id.btnNavOptions);
		Intent in = shadowOf(main).getNextStartedActivity();
		assertEquals(OptionsActivity.class.getName(), in.getComponent().getClassName());
		OptionsActivity opts = Robolectric.buildActivity(OptionsActivity.class, in).setup().get();
		TabHost host = opts.getTabHost();
		// There are five tabs: the first holds the cigarette options, tab 1 the display options
		// with their label, and tab 4 the other options.
		assertEquals(5, host.getTabWidget().getChildCount());
		assertTrue(opts.getLocalActivityManager().getCurrentActivity() instanceof OptionsCigaActivity);
		host.setCurrentTab(1);
		assertTrue(opts.getLocalActivityManager().getCurrentActivity() instanceof OptionsDisplayActivity);
		assertEquals(opts.getString(R.string.optTab_tabDisplayDT), ((TextView) opts.findViewById(R.id.txtOptionsLabel)).getText().toString());
		host.setCurrentTab(4);
		assertTrue(opts.getLocalActivityManager().getCurrentActivity() instanceof OptionsOtherActivity);
		click(opts, R.id.btnOptionsQuit);
		assertTrue(opts.isFinishing());

		// A no-smoke row together with nosmoke = 1 in tbl_user makes tab 1 hold the health screen
		// instead of the display one.
		sql("INSERT INTO tbl_nosmoke (ciga_in_hour, money_in_hour, nicotine_in_hour, tar_in_hour, onecigatime) VALUES (1, 0.25, 0.8, 10, 300)");
		sql("UPDATE tbl_user SET nosmoke = 1");
		opts = Robolectric.buildActivity(OptionsActivity.class).setup().get();
		opts.getTabHost().setCurrentTab(1);
		assertTrue(opts.getLocalActivityManager().getCurrentActivity() instanceof OptionsHealthActivity);
	}
}
