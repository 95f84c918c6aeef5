package velvotix.app.cigarettemeter;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * Refreshes every placed CAWidget only while the screen is on or right after unlock
 * (ACTION_USER_PRESENT); otherwise the broadcast is ignored.
 */
public class MRPAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        if (pm.isScreenOn() || (intent.getAction() != null ) && (intent.getAction().equals(Intent.ACTION_USER_PRESENT))){

            // Build the component name pointing to the provided class name of the provider
            // implementation. This can be a local class name, or a full package name if it
            // is from a different package.
            ComponentName thisWidget = new ComponentName(context, CAWidget.class);

            // Get widget service
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            // An empty array means no widget is placed, so nothing is updated.
            for (int widgetId : appWidgetIds){

                CAWidget.updateWidget(context, appWidgetManager, widgetId);

            }

        }

    }



}
