/*
 * Redraws every placed CAWidgetPro instance through CAWidgetPro.updateWidget when a broadcast
 * arrives while the screen is on, or when it is the user-present action. All other broadcasts are
 * ignored.
 */
package velvotix.app.cigarettemeter;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class CAWProAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without an action is judged by screen state alone, because of the null check.
        if (
            ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn()
            || (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_USER_PRESENT))
        ) {
                ComponentName thisWidget = new ComponentName(context, CAWidgetPro.class);
        	AppWidgetManager manager = AppWidgetManager.getInstance(context);
        	// With no placed widgets of this class, the array is empty and no update runs.
        	int[] ids = manager.getAppWidgetIds(thisWidget);
        	for (int widgetId : ids) {
        		CAWidgetPro.updateWidget(context, manager, widgetId);
        	}
        }
    }
}
