/*
 * Checks that the shared analytics tracker obeys the "trackingPreference" switch: with the flag
 * true an app-view send adds no hit, and with it false the same send adds exactly one.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseAppTest {

	@Test
	public void trackingPreferenceTurnsAnalyticsOffAndOn() {
		Tracker tracker = BaseApp.getGaTracker();
		// Counting from the hits already recorded keeps the assertions independent of anything
		// sent earlier in the process.
		int before = tracker.getHits().size();
		// SharedPreferences keeps its listeners weakly: the app's must outlive a collection
		System.gc();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("trackingPreference", true).commit();
		tracker.send(MapBuilder.createAppView().build());
		assertEquals(before, tracker.getHits().size());

		// Turning the flag off must restore sending, so the count rises by one over that baseline.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("trackingPreference", false).commit();
		tracker.send(MapBuilder.createAppView().build());
		assertEquals(before + 1, tracker.getHits().size());
	}
}
