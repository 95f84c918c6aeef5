package velvotix.app.cigarettemeter;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Logger;
import com.google.analytics.tracking.android.Tracker;

/**
 * Application that sets up the shared Google Analytics tracker in onCreate, before any activity or
 * receiver of the app runs.
 */
public class BaseApp extends Application {
	protected static final int API_LEVEL = Build.VERSION.SDK_INT;
	protected static final String TAG = "CIGA TEST";
	private static final String TRACKING_PREF_KEY = "trackingPreference";
	private static final String GA_PROPERTY_ID = "UA-00000000-0";
	private static final Logger.LogLevel GA_LOG_VERBOSITY = Logger.LogLevel.INFO;
	private static final int GA_DISPATCH_PERIOD = 30;


	private static GoogleAnalytics mGa;
	private static Tracker mTracker;
	private SharedPreferences.OnSharedPreferenceChangeListener mTrackingListener;

	/** Gets the GA instance for tracking. */
	public static GoogleAnalytics getGaInstance() {
		return mGa;
	}

	/** Gets the GA tracker for tracking app-specific data. */
	public static Tracker getGaTracker() {
		// Returns null until onCreate has run initializeGa.
		return mTracker;
	}

	/** Initializes the GA Tracker and logger. */
	private void initializeGa() {
		mGa = GoogleAnalytics.getInstance(this);
		mTracker = mGa.getTracker(GA_PROPERTY_ID);
		// Queued hits are sent every GA_DISPATCH_PERIOD seconds.
		GAServiceManager.getInstance().setLocalDispatchPeriod(GA_DISPATCH_PERIOD);
		mGa.getLogger().setLogLevel(GA_LOG_VERBOSITY);

		// Add a preference listener to track user's tracking preferences. SharedPreferences holds
		// it weakly, so the field keeps it.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(
			mTrackingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
					// A true value under trackingPreference opts the app out of analytics. A
					// missing value counts as false, which keeps tracking on.
					if (key.equals(TRACKING_PREF_KEY)) {
						GoogleAnalytics ga = GoogleAnalytics.getInstance(getApplicationContext());
						ga.setAppOptOut(sharedPreferences.getBoolean(key, false));
					}
				}
			}
		);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialize the Google Analytics tracking.
		initializeGa();
	}
}
