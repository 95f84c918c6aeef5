package velvotix.app.cigarettemeter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Fires on the alarm TaskService sets and restarts it, so the next alarm gets scheduled.
 */
public class TaskAlarmReceiver extends WakefulBroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// The wake lock is held until TaskService has run its step.
		startWakefulService(context, new Intent(context, TaskService.class));		
	}
	

}
