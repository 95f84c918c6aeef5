package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * One-shot service. Each start runs checkTasks, arms the next alarm through HealthAlarmReceiver
 * and stops itself.
 */
public class HealthService extends Service{
	/**
	 * 15 minutes = 900 000 ms, the longest gap between checks.
	 */
	private static final int PERIOD = 60 * 15 * 1000; //ms
	/**
	 * The wake-up lands 1 s after the next checkpoint, so that checkpoint is already current when
	 * checked.
	 */
	private static final int POST_ACTIVATED_TIME = 1000; //ms
	private AlarmManager am;
	private PendingIntent pi;
    private NotificationManager nm;
    static DataHelper dHelper;
	@SuppressLint("NewApi")
	private void sendNotic(int currentCP){
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
    	String cpTitle = getResources().getStringArray(R.array.checkpointDescriptsArray)[currentCP];
    	String cpNotic = getResources().getString(R.string.cpNotic_txt);
    	
    	Bitmap largeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.tree_icon);
	    int smallIcon = R.drawable.tree_icon;
	    // Greater than 20 means API 21 and above.
	    if (BaseApp.API_LEVEL > 20){ //if >= Lollipop
	    	smallIcon = R.drawable.life_icon24;
	    }
        Notification n  = new NotificationCompat.Builder(this)
        		.setContentTitle(cpTitle)
        		.setContentText(cpNotic)
                .setSmallIcon(smallIcon) // marker icon
        		.setLargeIcon(largeIcon) // main icon
        		.setAutoCancel(true)
        		.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
        		.setContentIntent(contentIntent)
        		.build();
        		
        NotificationManager  notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		// The fixed id 0 means a newer checkpoint notice replaces the previous one.
		notificationManager.notify(0, n);
	}
	
	/**
	 * Checks, if is it time for Notification and possibility to send it. Also checks if the service should be stopped - return -1
	 * @param context - used to open the DataHelper.
	 * @return Time, after which the following notification should be sent (ms). Updated PERIOD, if delay for a next notification would be bigger.
	 */
	private int checkTasks(Context context){
		dHelper = new DataHelper(context);
		//Nosmoke - tasks
		if (dHelper.getNoSmokeMode() && dHelper.getNoSmokeNotic()){
			int secFromBegin = dHelper.getNoSmokeSec();
			// Whole hours since the start. For example, 7 300 s gives 2.
			int currentCheckpoint = dHelper.getNoSmokeCurrentCP(secFromBegin/3600);
			// Seconds are turned into ms, as a long: a checkpoint weeks away overflows an int. A
			// negative value means no later checkpoint, and the timer stops.
			long nextCPTime = dHelper.getNoSmokeNextCPTime(currentCheckpoint, secFromBegin) * 1000L;
			
			if (currentCheckpoint == 0){ // For removing noticSent status of the last (highest) CP
				dHelper.setNSNoticSent(0);
			}else if (!dHelper.isNSNoticSent(currentCheckpoint)){
				sendNotic(currentCheckpoint);
				dHelper.setNSNoticSent(currentCheckpoint);
			}
			if (nextCPTime < 0){
				stopTimer();
				return -1;
			}else if (nextCPTime < PERIOD){
				return (int) nextCPTime+POST_ACTIVATED_TIME;
			}else{
				return PERIOD;
			}
		}else{
			stopTimer();
			return -1;
		}
	}

	private void stepTimer(){
		//Обработка всех задач
		int legTime = this.checkTasks(this); //remain time until next task
		if (legTime >= 0){
			// Cancelling first keeps at most one pending alarm.
			am.cancel(pi);
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + legTime, pi);
		}
		// The service always stops after a step. The alarm alone carries the schedule.
		stopSelf();
	}
	
	private void stopTimer(){
		am.cancel(pi);
		stopSelf();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// Same target and request code 0 each time, so stopTimer in any later instance cancels the
		// alarm an earlier one set.
		pi = PendingIntent.getBroadcast(this, 0, new Intent(this, HealthAlarmReceiver.class), 0);
        nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.stepTimer();
		// Releases the wake lock of HealthAlarmReceiver, if it started this step.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
		return START_REDELIVER_INTENT;
	}

}
