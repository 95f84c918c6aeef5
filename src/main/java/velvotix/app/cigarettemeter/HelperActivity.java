package velvotix.app.cigarettemeter;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Shows one of 26 help pages at a time. A page number is 1-based and maps through
 * HELP_PAGES_LIST[page - 1] to a second 1-based number that indexes the label array and the layout
 * array.
 */
public class HelperActivity extends BaseActivity {

	private static final String GA_SCREEN_LABEL = "HELPER SCREEN";

	private boolean autoShow;
	TypedArray layouts;
	private boolean opened = false;
	private int currPage = 1;
	private int targetPage = -1;

	// get display page
	private int getAutoPage() {
		// Keeps currPage if a page is already open, e.g. after recreation. Otherwise it picks the
		// first page not yet marked as shown. If all 26 were shown, auto help is switched off and
		// page 26 is used.
		int tempPage = currPage;

		if (opened == false) {

			for (int i = 1; i <= 26; i++) {

				if (isHelpPageShowing(HELP_PAGES_LIST[i - 1]) == false) { // page
																			// was
																			// not
																			// shown
																			// yet

					tempPage = i; // set page number to display
					break;
				} else {
					if (i == 26) {// if end of list - turn off auto help and
									// show the last page
						setHelpPagesDisplay(false);
						tempPage = i;
						break;
					}
				}

			}

		}

		// Stored so onCreate and later prev/next navigation start from the same page.
		currPage = tempPage;
		return tempPage;
	}

	// get next page number
	private int getNextPage(boolean back) {
		int step = 1;
		if (back) {
			step = -1;
		}

		// Wraps in both directions: back from 1 gives 0, which becomes 26; forward from 26 gives
		// 27, which becomes 1.
		int tempPage = currPage + step;

		if (tempPage < 1) { // wrap around
			tempPage = 26;
		} else if (tempPage > 26) {
			tempPage = 1;
		}

		return tempPage;
	}

	// load page content
	private void loadContent(int page) {

		// An out-of-range page is reported and replaced by 26, so the array lookups below stay in
		// bounds.
		if (page < 1 || page > 26) { // page is out of range
			String message = "HelperActivity: loadContent(int page). Page out range:"
					+ page;
			sendGASimpleExeption(message, true);
			page = 26;
		}

		// get subtitle
		int tempPageNum = HELP_PAGES_LIST[page - 1];

		// Labels and layouts are both indexed by the mapped number tempPageNum - 1, not by page,
		// so the two arrays must list pages in the same order.
		String[] pageNames = getResources().getStringArray(
				R.array.helpPagesLbl);

		((TextView) findViewById(R.id.txtHelperSubLbl))
				.setText(pageNames[tempPageNum - 1]);
		((TextView) findViewById(R.id.txtHelper_step)).setText(page + "/26");

		int layoutID = layouts.getResourceId(tempPageNum - 1, -1);
		// get layout by number
		View view = getLayoutInflater().inflate(layoutID, null);

		RelativeLayout content = (RelativeLayout) findViewById(R.id.layHelper_content);
		// clear old view
		content.removeAllViews();
		// set new view
		content.addView(view);
		// Marks the page as open so getAutoPage keeps it when the activity is recreated.
		opened = true;
	}

	// ====================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_helper);

		Intent intent = getIntent();

		// help page layouts
		layouts = getResources().obtainTypedArray(R.array.helpPages);

		// -------------------
		// receive settings
		// or restore settings
		if (savedInstanceState != null) { // restore settings

			// Saved state takes precedence over the intent extras, so a recreated activity stays
			// on the same page.
			opened = savedInstanceState.getBoolean("opened", false);
			autoShow = savedInstanceState.getBoolean("autoShow", false);
			currPage = savedInstanceState.getInt("currPage", 1);
			targetPage = savedInstanceState.getInt("targetPage", -1);

		}
		else { // get intent settings

			autoShow = intent.getBooleanExtra("autoShow", false);
			targetPage = intent.getIntExtra("targetPage", -1);
		}

		// -------------------
		boolean helpMode = getHelpPagesDisplay();

		final CheckBox checkBox = (CheckBox) findViewById(R.id.chkHelperShow);

		if (autoShow == false) { // manual open

			checkBox.setVisibility(View.GONE);

			// Anything outside 1..26, including the default -1, falls back to the last page
			// reached by navigation.
			if ((targetPage > 0) && (targetPage <= 26)) { // if valid

				currPage = targetPage;

			} else { // if default value
				currPage = getHelpPageLast();
			}
		} else { // auto check page

			// Recording the page as seen makes the next auto open move on to the following unseen
			// page.
			currPage = getAutoPage();

			// set show help page
			setHelpPageShowing(HELP_PAGES_LIST[currPage - 1]);

		}

		loadContent(this.currPage);

		// The checkbox means "do not show help". It starts as the inverse of the current setting
		// and writes the inverse back on every change.
		if (helpMode == false) { // if help pages are turned off
			checkBox.setChecked(true);

		}

		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				if (isChecked == true) {
					setHelpPagesDisplay(false); // do not show help
				} else {
					setHelpPagesDisplay(true); // show help
				}
			}
		});

		// close
		((Button) findViewById(R.id.btnHelper_close))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// prev
		((Button) findViewById(R.id.btnHelper_prev))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						opened = false; // set that page is not opened
						currPage = getNextPage(true); // get previous page (back
														// button)
						loadContent(currPage);
						// The page reached by prev/next becomes the start page for a later manual
						// open.
						setHelpPageLast(currPage);
					}
				});

		// next
		((Button) findViewById(R.id.btnHelper_next))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						opened = false; // set that page is not opened
						currPage = getNextPage(false); // get next page
														// (forward button)
						loadContent(currPage);
						setHelpPageLast(currPage);
					}
				});

		// google analytics
		BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
		if (autoShow) {
			sendGAEvent(GA_SCREEN_LABEL, "Open Help", "Auto Open Page",
					Integer.toString(currPage), 1L);
		} else {
			// Tests targetPage, not currPage, so any positive request is counted as an interface
			// info open, even one that fell back to the last page.
			if (targetPage > 0) {
				sendGAEvent(GA_SCREEN_LABEL, "Open Help", "Open Interface Info",
						Integer.toString(currPage), 1L);
			} else {
				sendGAEvent(GA_SCREEN_LABEL, "Open Help", "Manual Open Page",
						Integer.toString(currPage), 1L);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Releases the typed array obtained in onCreate; layouts must not be read after this.
		layouts.recycle();

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// save state
		outState.putBoolean("autoShow", autoShow);
		outState.putBoolean("opened", opened);
		outState.putInt("currPage", currPage);
		outState.putInt("targetPage", targetPage);
	}

	@Override
	public void onStart() {
		super.onStart();

		// report the screen view to Analytics
		BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}


}
