/*
 * Launches the launcher activity and prints its screen as indented text. The package manager gives
 * the launch intent, the named class is built through Robolectric's full setup, and print walks
 * the window's view tree from its decor view, writing one line per visible spinner or non-empty
 * text.
 */
package velvotix.app.cigarettemeter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app here: Robolectric launches the manifest's launcher activity with BaseApp as the
 * application and this prints what the screen shows. Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// asSubclass throws ClassCastException when the launcher component is not an Activity, so
		// a wrong manifest fails here rather than inside Robolectric.
		Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives create, start, postCreate, resume and visible, so the views are attached
		// and filled before they are printed.
		Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
		System.out.println("== " + cls.getSimpleName() + " (" + RuntimeEnvironment.getApplication().getClass().getSimpleName() + ")");
		print(activity.getWindow().getDecorView(), "");
	}

	private static void print(View v, String indent) {
		// A hidden or gone view is skipped together with its whole subtree.
		if (v.getVisibility() != View.VISIBLE) return;
		// Spinner is tested before ViewGroup because a spinner is a view group; otherwise its item
		// views would be printed instead of its selection.
		if (v instanceof Spinner) {
			Object item = ((Spinner) v).getSelectedItem();
			System.out.println(indent + "[" + (item == null ? "" : item) + " v]");
		} else if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			// Clickable texts such as buttons come out bracketed, for example "[OK]", and empty
			// texts print nothing.
			if (t.length() > 0) System.out.println(indent + (v.isClickable() ? "[" + t + "]" : t));
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			// Children get the same indent as their parent, so the printout stays flat.
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent);
		}
	}
}
