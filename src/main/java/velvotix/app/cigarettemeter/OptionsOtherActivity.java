/*
 * Other-settings screen with buttons to write a message, rate the app in the store, and buy the
 * version that turns adverts off. The buy button is hidden when advertOff is set. Otherwise it
 * opens a managed dialog built in onCreateDialog, whose OK button calls buyProversion. When
 * BaseActivity reports a completed purchase through the listener registered in onCreate, the
 * screen sends an event and finishes.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;

/**
 * Suppresses deprecation warnings for the managed showDialog and onCreateDialog pair used here.
 */
@SuppressWarnings("deprecation")
public class OptionsOtherActivity extends BaseActivity {
	
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int ABOUT_PRO_DIALOG = 1;
	private static final String GA_SCREEN_LABEL = "OTHER SETTINGS TAB";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_otheroptions);
		
		((Button) findViewById(R.id.btnWriteMsg)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(OptionsOtherActivity.this, WriteMsgActivity.class);
				startActivity(i);
			}
		});
		
		((Button) findViewById(R.id.btnGPRate)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				// The rate event is sent before the store page is opened, since the view intent
				// leaves the app.
				sendGAEvent(GA_SCREEN_LABEL, "Special Event", "Estimate Application", null, 1L);
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=velvotix.app.cigarettemeter"));
				startActivity(i);
			}
		});
		
		Button btnBuy = (Button) findViewById(R.id.btnAdvertOff);
		if (advertOff) btnBuy.setVisibility(View.GONE);
		btnBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(ABOUT_PRO_DIALOG);
			}
		});
		
		// Button visibility is decided only in onCreate, so finishing here keeps a completed
		// purchase from leaving the buy button on screen.
		setOnBuyCompleteEventListener(new OnBuyCompleteEventListener() {
			@Override
			public void onBuyCompleteEvent() {
				sendGAEvent(GA_SCREEN_LABEL, "Special Event", "Buy Pro Complete", null, 1L);
				// Завершение работы вкладки.
				finish();
			}
		});
		
		// Установка настроек для GA
		BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
	}
	
	@SuppressLint("InflateParams") @Override
	protected Dialog onCreateDialog(int id) {
    	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
    	AlertDialog dialog;
        switch(id) {
        case ABOUT_PRO_DIALOG:
        	View title = getLayoutInflater().inflate(R.layout.dialog_aboutpro_header, null);
        	// Both views are inflated without a parent because the dialog provides the container,
        	// which is why InflateParams is suppressed.
        	View view = getLayoutInflater().inflate(R.layout.dialog_content, null);
        	((TextView) view.findViewById(R.id.textView1)).setText(R.string.optOther_aboutProDialog_txt);
        	dialogBuilder.setView(view);
        	dialogBuilder.setCustomTitle(title);
        	// Cancel has no listener, so it only dismisses the dialog.
        	dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        	dialogBuilder.setPositiveButton(android.R.string.ok, dialogProClickListener);
        	dialog = dialogBuilder.create();
            break;
        default:
        	dialog = dialogBuilder.create();
        }
        
        return dialog;
    }
	
	/**
	 * Field initializers run when the activity is constructed, so this listener already exists
	 * when onCreateDialog reads it.
	 */
	private DialogInterface.OnClickListener dialogProClickListener = new DialogInterface.OnClickListener () {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The purchase is started before the click event is sent. The completion event and
			// finish come later through the listener registered in onCreate.
			buyProversion();
			sendGAEvent(GA_SCREEN_LABEL, "Special Event", "Buy Pro Click", "OK", 1L);
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();	
		BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}
}
