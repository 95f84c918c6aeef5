/*
 * Lets the user type a message and hand it to an email app through the system chooser, with a
 * fixed recipient and subject.
 */
package velvotix.app.cigarettemeter;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

public class WriteMsgActivity extends BaseActivity {

	private static final String GA_SCREEN_LABEL = "WRITE MSG SCREEN";
	private static final String DEV_EMAIL = "feedback@mail.example";

	private static final String DEV_SUBJECT = "Cigarette Analytics App";
	
	private void sendMail() {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setData(Uri.parse("mailto:"));
		emailIntent.setType("text/plain");  
		
		// The text is sent as typed, so an empty input still produces a mail intent.
		String msgText = ((TextView) findViewById(R.id.writeMsgInput)).getText().toString(); 
		
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{DEV_EMAIL});
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, DEV_SUBJECT);
		emailIntent.putExtra(Intent.EXTRA_TEXT,  msgText);
		
		// The analytics event and finish happen only when starting the chooser does not throw. On
		// ActivityNotFoundException a toast is shown and the activity stays open with the typed
		// text.
		try {
			startActivity(Intent.createChooser(emailIntent, "Send mail..."));	
			sendGAEvent(GA_SCREEN_LABEL, "Special Event", "Send Message", null, 1L);
			finish();
		} 
		catch (ActivityNotFoundException ex) {
		    Toast.makeText(this, "There is no email client installed.", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     requestWindowFeature(Window.FEATURE_NO_TITLE);
	     setContentView(R.layout.activity_writemsg);
	     
	     
	     Button btnSend = (Button) findViewById(R.id.writeMsgDialog_btnSend);
	     btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendMail();
			}});
	     
	     Button btnCancel = (Button) findViewById(R.id.writeMsgDialog_btnCancel);
	     btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}});
	     
	     // Sets the screen name that the app-view hit sent in onStart reports.
	     BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
	}
	
	@Override
	public void onStart() {
	     super.onStart();
	     BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}

	
	


}
