/*
 * Drives the two picker screens. DatetimeActivity takes an "in_date" array of year, month, day,
 * hour and minute and returns the picked moment as a "result" string. DateActivity takes
 * "start_date" and "end_date" string arrays, returns them on confirm and returns RESULT_CANCELED
 * on cancel.
 */
package velvotix.app.cigarettemeter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.DatePicker;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DatePickersTest {

	@Test
	public void datetimeScreenReturnsThePickedMomentPaddedToTwoDigits() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), DatetimeActivity.class);
		// The month here is counted from 1, so 3 shows as DatePicker month 2.
		in.putExtra("in_date", new int[] {2020, 3, 5, 7, 9});
		DatetimeActivity a = Robolectric.buildActivity(DatetimeActivity.class, in).setup().get();
		assertEquals(2, ((DatePicker) a.findViewById(R.id.datePicker1)).getMonth());
		((TimePicker) a.findViewById(R.id.timePicker1)).setCurrentMinute(8);
		a.findViewById(R.id.btnCustomSmokeComplete).performClick();

		ShadowActivity sa = Shadows.shadowOf(a);
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		// The values 2020, 3, 5 and 7, with the minute changed to 8, come back as "2020-03-05
		// 07:08:00": every field has two digits and the seconds are zero.
		assertEquals("2020-03-05 07:08:00", sa.getResultIntent().getStringExtra("result"));
	}

	@Test
	public void dateScreenFillsBothArraysAndCancelReturnsNothing() {
		Intent in = new Intent(RuntimeEnvironment.getApplication(), DateActivity.class);
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
		// Today's date is split into year, month and day text, zero-padded in the form the screen
		// hands back.
		String[] d = today.split("-");
		in.putExtra("start_date", new String[] {d[0], d[1], d[2]});
		in.putExtra("end_date", new String[] {d[0], d[1], d[2]});
		DateActivity a = Robolectric.buildActivity(DateActivity.class, in).setup().get();
		a.findViewById(R.id.btnPeriodComplete).performClick();
		ShadowActivity sa = Shadows.shadowOf(a);
		assertEquals(Activity.RESULT_OK, sa.getResultCode());
		assertArrayEquals(d, sa.getResultIntent().getStringArrayExtra("start_date"));
		assertArrayEquals(d, sa.getResultIntent().getStringArrayExtra("end_date"));

		// A fresh screen built from the same intent tests cancel on its own.
		DateActivity b = Robolectric.buildActivity(DateActivity.class, in).setup().get();
		b.findViewById(R.id.btnPeriodCancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(b).getResultCode());
	}
}
