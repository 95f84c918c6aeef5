package velvotix.app.cigarettemeter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class HealthAlarmReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Each alarm starts HealthService for one check-and-reschedule step, under a wake lock
      // that the service releases after it.
      startWakefulService(context, new Intent(context, HealthService.class));
    }
}
