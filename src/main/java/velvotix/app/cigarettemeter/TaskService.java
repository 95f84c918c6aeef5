/*
 * Runs one check of two timed tasks per start and schedules when the next check should happen.
 * Each start calls stepTimer, which asks checkTasks for a delay in milliseconds. A non-negative
 * delay replaces the pending wake-up alarm, whose broadcast reaches TaskAlarmReceiver and starts
 * this service again; -1 cancels the alarm and ends the cycle. The service stops itself after
 * every step. A task within MIN_ACTIVATED_TIME of its end triggers one notification, which is not
 * repeated until both tasks are more than PERIOD away again, tracked through DataHelper's sent
 * flags.
 */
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

public class TaskService extends Service {
	//local constants
	private static final int MIN_ACTIVATED_TIME = 2000; //2 seconds
	private static final int PERIOD = 120000; //120 seconds = 2 minutes

	
	static DataHelper dHelper;
	private AlarmManager am;
	private PendingIntent pi;
	private NotificationManager nm;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {		
		super.onCreate();
		am = (AlarmManager)getSystemService(ALARM_SERVICE);
    	// The same receiver intent with request code 0 yields a matching PendingIntent each time,
    	// so am.cancel(pi) in a later start removes the alarm set by an earlier one.
    	pi = PendingIntent.getBroadcast(this, 0, new Intent(this, TaskAlarmReceiver.class), 0);
    	nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		stepTimer();
		// Releases the wake lock of TaskAlarmReceiver, if it started this step.
		WakefulBroadcastReceiver.completeWakefulIntent(intent);
		
		// If the service is killed before finishing, the system restarts it with the last intent.
		return START_REDELIVER_INTENT;
	}
	
	
	/**
	 * Returns -1 when the alarm should stop, otherwise the delay until the next check. Example:
	 * task 3 with 45 seconds left and no task 2 gives task3Milli 45000 and task2Milli 999999999.
	 * No earlier branch matches, so 45000 is returned.
	 */
	private int checkTasks(Context c) {
		dHelper = new DataHelper(c);
		
		String[] task2Info = dHelper.getTask2info(true);
		int[] task3Info = dHelper.getTask3info();
				
		int timerPeriod;
		
		//stop timer if tasks just already done and disabled
		if(		( task2Info[0] == null || !task2Info[5].equals("1") )
				&& 
				( task3Info[0] == 0 || task3Info[2] == 1 || task3Info[3] != 1 ) 
		  ) {
			stopTimer();
			return -1;
		}
		
		// 999999999 means no pending time, so it always exceeds PERIOD and never wins the minimum.
		// A failed parse of task2Info[4] also leaves task2Milli at this value.
		int task3Milli = 999999999;
		if(task3Info[0] != 0 && task3Info[2] == 0) { 
			task3Milli = task3Info[4]  * 1000; 
		}

		int task2Milli = 999999999;
		try {
			if(task2Info[0] != null) {
				task2Milli = Integer.parseInt(task2Info[4]) * 1000;    				 			
			}
		}
		catch(NumberFormatException ex) {}
		catch(NullPointerException nex) {	}
		
		if(task2Milli > PERIOD && task3Milli > PERIOD) { //task2Milli and task3Milli more 2 minutes 
			//just check it again after another 2 minutes
    		timerPeriod = PERIOD;
    		//set to false for send notic just one times
    		dHelper.setTaskNoticSent(0, false);
    	}
    	else if(task3Milli <= MIN_ACTIVATED_TIME) { //task 3 finished
			// Task 3 is checked before task 2, so when both are near their end, only task 3 is
			// handled in this step and task 2 waits for a later check.
			if(task3Info[3] == 1 && !dHelper.isTaskNoticSent(3)) {
				sendNotic(3);
				dHelper.setTaskNoticSent(3, true);
			}    			
			timerPeriod = PERIOD;
		}
		else if(task2Milli <= MIN_ACTIVATED_TIME) { //task 2 finished
			if(task2Info[5].equals("1") && !dHelper.isTaskNoticSent(2)) {
				sendNotic(2);
				dHelper.setTaskNoticSent(2, true);
			}    			
			timerPeriod = PERIOD;
		}			
		else if(task3Milli <= task2Milli) { //prepare notic for task3
			timerPeriod = task3Milli;
		}
		else {  //prepare notic for task2
			timerPeriod = task2Milli;
		}
		
		return timerPeriod;
	}
	
	@SuppressLint("NewApi") private void sendNotic(int taskID) {
		  // используем явный вызов
        PendingIntent pIntent = PendingIntent.getActivity(this, 0,
        		new Intent(this, MainActivity.class), 0);

        String ticker;
        String title;
        String content;
        if(taskID == 2) {
        	ticker = getResources().getString(R.string.task2Notic_quickTitle);
            title = ticker;
            content = getResources().getString(R.string.task2Notic_txt);
        }
        else {
        	ticker = getResources().getString(R.string.task3Notic_quickTitle);
            title = ticker;
            content = getResources().getString(R.string.task3Notic_txt);
        }
              
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        int smallIcon = R.drawable.ic_launcher;
        if(BaseApp.API_LEVEL > 20) { //FOR STYLE NOTIFICATION
        	smallIcon =  R.drawable.smoke_icon24;
        }
        

        Notification notification = new NotificationCompat.Builder(this)
	            // обязательные настройки
	            .setContentTitle(title)
	            .setContentText(content)
	            .setSmallIcon(smallIcon).setLargeIcon(largeIcon)
	            .setAutoCancel(true)	
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
	            // по желанию
	            .setContentIntent(pIntent)	          
	            .build();
        
        
		NotificationManager nm =(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Both tasks use notification id 0, so a newer notification replaces an earlier one still
		// showing.
		nm.notify(0, notification);
	}
	
	private void stepTimer() {
		
		int timerPeriod = checkTasks(this);
		if(timerPeriod >= 0) {
			am.cancel(pi);			
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timerPeriod, pi);
		}

		stopSelf();
	}
	
	private void stopTimer() {
		am.cancel(pi);
		stopSelf();
	}
	

	
	
}
