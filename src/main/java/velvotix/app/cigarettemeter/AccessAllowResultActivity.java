/*
 * Asks for permission to read external storage and reports the answer through the activity result:
 * each start sends the request, and the system's callback sets RESULT_OK if it was granted or
 * RESULT_CANCELED otherwise, then closes the screen.
 */
package velvotix.app.cigarettemeter;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class AccessAllowResultActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("CIGA TEST", "AccessAllowResultActivity onCreate()");
	}

	@Override
	public void onStart() {
		super.onStart();
		// The request sits in onStart, so it is sent again each time the activity returns to the
		// foreground, not only at creation.
		requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, MY_PERMISSIONS_REQUEST);

	}

	private static final int MY_PERMISSIONS_REQUEST = 7;

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		switch (requestCode) {
			case MY_PERMISSIONS_REQUEST: {
				Log.d("CIGA TEST",
						"onRequestPermissionsResult() permissions:" + permissions + " | grantResults:" + grantResults);

				// An empty grantResults array, as when the request is interrupted, counts as a
				// refusal.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setResult(RESULT_OK); // разрешение получено
					finish();
				} else {
					setResult(RESULT_CANCELED); // НЕТ разрешения
					finish();
				}
			}
			break;
		}
	}

	private void requestPermission(String permission, int permRequestCode) {
		Log.d("CIGA TEST", "requestPermission()");
		ActivityCompat.requestPermissions(this, new String[]{permission}, permRequestCode);
	}

}
