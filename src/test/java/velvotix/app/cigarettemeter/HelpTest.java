/*
 * Drives the help screen through Robolectric, both when it is opened from the main screen's help
 * button and when it shows by itself at app start. Each test builds the next activity from the
 * intent the previous screen started, so one screen's outgoing intent is checked and then becomes
 * the next screen. The pager has 26 pages and wraps at both ends. The tests rely on help state
 * that outlives each activity instance: the last page reached with next, which pages were shown
 * automatically, and whether automatic help is off.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	private static MainActivity startApp() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static HelperActivity open(Intent intent) {
		// Fails at once if the intent targets another screen, so wrong navigation shows up here
		// rather than as a missing view later.
		assertEquals(HelperActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HelperActivity.class, intent).setup().get();
	}

	private static Intent helpIntent(String extra, Object value) {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), HelperActivity.class);
		// Only Integer and Boolean values become extras; any other value gives an intent with no
		// extra.
		if (value instanceof Integer) in.putExtra(extra, (Integer) value);
		if (value instanceof Boolean) in.putExtra(extra, (Boolean) value);
		return in;
	}

	private static String text(HelperActivity h, int id) {
		return ((TextView) h.findViewById(id)).getText().toString();
	}

	@Test
	public void helpButtonOpensHelpThatWrapsAndReopensAtTheLastPageReached() {
		MainActivity main = startApp();
		main.findViewById(R.id.btnNavHelp).performClick();
		Intent in = Shadows.shadowOf(main).getNextStartedActivity();
		// Opened by hand, the intent has no true autoShow flag, which is why the do-not-show box
		// is hidden below.
		assertFalse(in.getBooleanExtra("autoShow", false));
		HelperActivity h = open(in);
		assertEquals("1/26", text(h, R.id.txtHelper_step));
		assertEquals(h.getString(R.string.helperContent1_lbl), text(h, R.id.txtHelperSubLbl));
		assertEquals(h.getString(R.string.helperContent1_text1), text(h, R.id.txtHelperContentText1));
		assertEquals(View.GONE, h.findViewById(R.id.chkHelperShow).getVisibility());

		// Previous on page 1 wraps to page 26; the two next presses then go 26 to 1 to 2.
		h.findViewById(R.id.btnHelper_prev).performClick();
		assertEquals("26/26", text(h, R.id.txtHelper_step));
		assertEquals(h.getString(R.string.helperContent26_lbl), text(h, R.id.txtHelperSubLbl));
		assertEquals(h.getString(R.string.helperContent26_text1), text(h, R.id.txtHelperContentText1));
		h.findViewById(R.id.btnHelper_next).performClick();
		h.findViewById(R.id.btnHelper_next).performClick();
		assertEquals("2/26", text(h, R.id.txtHelper_step));
		h.findViewById(R.id.btnHelper_close).performClick();
		assertTrue(h.isFinishing());

		main.findViewById(R.id.btnNavHelp).performClick();
		HelperActivity again = open(Shadows.shadowOf(main).getNextStartedActivity());
		// A fresh instance reopens on page 2, so the last page reached outlives the closed
		// activity.
		assertEquals("2/26", text(again, R.id.txtHelper_step));
		assertEquals(h.getString(R.string.helperContent2_text2), text(again, R.id.txtHelperContentText2));
	}

	@Test
	public void startingTheAppShowsTheNextUnseenPageUntilDontShowIsTicked() {
		// not a first start, which opens the options as well
		MainActivityTest.addUserCiga("Camel", 0.8f, 10f, 20, 5f);
		// Starting the app launches the help itself, with autoShow set to true.
		Intent in = Shadows.shadowOf(startApp()).getNextStartedActivity();
		assertTrue(in.getBooleanExtra("autoShow", false));
		HelperActivity h = open(in);
		assertEquals("1/26", text(h, R.id.txtHelper_step));
		CheckBox dontShow = (CheckBox) h.findViewById(R.id.chkHelperShow);
		assertEquals(View.VISIBLE, dontShow.getVisibility());
		assertFalse(dontShow.isChecked());
		// moving on does not mark the pages passed: the next start shows page 2
		h.findViewById(R.id.btnHelper_next).performClick();
		h.findViewById(R.id.btnHelper_next).performClick();

		h = open(Shadows.shadowOf(startApp()).getNextStartedActivity());
		// Page 1 was the page shown on the first start, so the next unseen page is 2, even though
		// next had reached 3.
		assertEquals("2/26", text(h, R.id.txtHelper_step));
		((CheckBox) h.findViewById(R.id.chkHelperShow)).setChecked(true);
		// With the box ticked, a new start launches no activity at all.
		assertNull(Shadows.shadowOf(startApp()).getNextStartedActivity());

		// opened by hand, it starts at the page reached by next, not at an unseen one
		HelperActivity manual = open(helpIntent("autoShow", false));
		// Opening by hand ignores the seen pages and uses the page next reached in the first help,
		// which is 3.
		assertEquals("3/26", text(manual, R.id.txtHelper_step));
	}

	@Test
	public void autoHelpAfterEveryPageWasShownStopsOnTheLastPageAndUntickingTurnsItBackOn() {
		HelperActivity h = open(helpIntent("autoShow", true));
		// Marks every page as shown through the activity's own method instead of paging through
		// them.
		for (int p : BaseActivity.HELP_PAGES_LIST) h.setHelpPageShowing(p);
		h = open(helpIntent("autoShow", true));
		// With no unseen page left, automatic help stops on the last page and turns itself off.
		assertEquals("26/26", text(h, R.id.txtHelper_step));
		assertFalse(h.getHelpPagesDisplay());

		// a ticked box (help off) unticked again turns the automatic help back on
		CheckBox dontShow = (CheckBox) open(helpIntent("autoShow", true)).findViewById(R.id.chkHelperShow);
		assertTrue(dontShow.isChecked());
		dontShow.setChecked(false);
		// The flag is read through the earlier instance and still changes, so it is kept outside
		// any one activity.
		assertTrue(h.getHelpPagesDisplay());
		assertTrue(Shadows.shadowOf(startApp()).getNextStartedActivity().getBooleanExtra("autoShow", false));
	}

	@Test
	public void targetPageOpensThatPageAndOutOfRangeFallsBackToTheLastPageReached() {
		HelperActivity h = open(helpIntent("targetPage", 22));
		assertEquals("22/26", text(h, R.id.txtHelper_step));
		assertEquals(h.getString(R.string.helperContent22_lbl), text(h, R.id.txtHelperSubLbl));
		h.findViewById(R.id.btnHelper_next).performClick();
		assertEquals("23/26", text(h, R.id.txtHelper_step));

		// Pages run from 1 to 26, so 27 and 0 are out of range and give the last page reached, 23
		// after the next press above.
		assertEquals("23/26", text(open(helpIntent("targetPage", 27)), R.id.txtHelper_step));
		assertEquals("23/26", text(open(helpIntent("targetPage", 0)), R.id.txtHelper_step));
	}
}
