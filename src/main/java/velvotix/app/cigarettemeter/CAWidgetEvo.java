/*
 * Home-screen widget drawn from the widget_evo layout. It either shows today's cigarette count
 * with the time since the last one or, in no-smoke mode, smoke-free time and the time to the next
 * checkpoint; its button records a cigarette. A repeating alarm aimed at CAWEvoAlarmReceiver is
 * started in onEnabled and cancelled in onDisabled. Updates and button taps both end in
 * updateWidget, which wires the click intents, takes texts and visibilities from getData, and
 * pushes the result. getData leaves its task verdict in the static taskLimit, which setData
 * refreshes before deciding whether to record task 1 stress.
 */
package velvotix.app.cigarettemeter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

public class CAWidgetEvo extends AppWidgetProvider 
{
	/**
	 * Same string as CAWidget.ACTION_CHANGE, but the button intent names CAWidgetEvo explicitly,
	 * so a tap on this widget reaches only this provider.
	 */
	static final String ACTION_CHANGE = "ca.change_count";
	public static final int WIDGET_UPDATE_PERIOD = 30000;
	/**
	 * Values kept in taskLimit; 1 and 2 are compared directly with the result of getTask1State, so
	 * they must keep matching DataHelper's codes.
	 */
	private static final int TASK_NULL = 0;
	private static final int TASK_LIMIT1 = 1;
	private static final int TASK_STOP = 2;
	private static final int TASK_LIMIT2 = 3;
	/**
	 * State from the last getData call; setData makes that call itself before it reads it. It is
	 * static, shared by all instances of this widget, and starts at TASK_NULL in a fresh process.
	 */
	private static int taskLimit = TASK_NULL;

	/**
	 * Reassigned by every getData call and again in setData; static, so the latest DataHelper
	 * serves all instances.
	 */
	static DataHelper dHelper;
	

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) 
	{
		super.onDeleted(context, appWidgetIds);

	}

	@Override
	public void onDisabled(Context context) 
	{
		super.onDisabled(context);
		// Must match onEnabled's intent (same receiver class, request code 0), because
		// AlarmManager.cancel only removes an alarm with an equal PendingIntent.
		Intent alarmIntent = new Intent(context, CAWEvoAlarmReceiver.class);
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(alarmPendingIntent);		
	}

	@Override
	public void onEnabled(Context context) 
	{
		super.onEnabled(context);
		/*
		 * Активируем будильник
		 */
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, CAWEvoAlarmReceiver.class);
		PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
		// First fire 300 ms from now, then every CAWidget.WIDGET_UPDATE_PERIOD, which is 30000 ms,
		// waking the device each time.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300L, CAWidget.WIDGET_UPDATE_PERIOD, alarmPendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		super.onReceive(context, intent);
		// Runs after the base class has dispatched the standard widget broadcasts; only the button
		// action is handled here.
		if (intent.getAction().equalsIgnoreCase(ACTION_CHANGE))
		{
			 /* Параметры, которые передали в Intent-е */
		    Bundle extras = intent.getExtras();

		    // Without extras or an id this stays invalid and the tap does nothing: no record and
		    // no redraw.
		    int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
		    if (extras != null) 
				widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		    
			if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
			{
				// Writing first means the redraw of the tapped widget already includes the new
				// cigarette.
				setData(context);
			    
			    /*
				 * Обновляем текстуху
				 */
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				CAWidgetEvo.updateWidget(context, appWidgetManager, widgetID);
			}
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		/*
		 * Прокачка обновления для каждого виджета отсюдова
		 */
		for (int id : appWidgetIds) 
			CAWidgetEvo.updateWidget(context, appWidgetManager, id);

	}
	
	/*
	 * Установка данных в виджеты
	 */
	static String[] getData(Context context, RemoteViews widgetView)
	{
		// Slot 0 ends up in widgetCigaCount and slot 1 in widgetTimeCount; unfilled slots stay
		// empty.
		String[] txtArray = {"", ""};
		
		//TODO сделать ошибки на этот счет
		dHelper = new DataHelper(context);

		widgetView.setViewVisibility(R.id.widgetPro_please, View.GONE);
		
		/*
		 * А проверочка, не сделать ли нам режим непокурения...
		 */
		if(!dHelper.getNoSmokeMode())
		{
			// Every visibility is set again on each call, since each update starts from a fresh
			// RemoteViews and unset views take the layout defaults.
			widgetView.setViewVisibility(R.id.widgetLaySmoke, View.VISIBLE);
			widgetView.setViewVisibility(R.id.widgetLayDopInfo, View.VISIBLE);
			
			widgetView.setTextViewText(R.id.widgetTimeTxt, context.getResources().getString(R.string.widget_txtTime));
			/*
			 * Отсечка в режиме "не хочу больше ничего знать о сигарете
			 */
			if(!dHelper.isTask3Complete())
			{
				txtArray[0] = Integer.toString(dHelper.getCCount(DataHelper.PERIOD_TODAY));
				
				long lastTimestamp = dHelper.getLastSmokeTimestampSQL();
				// A negative timestamp means no cigarette on record, shown as "?".
				if (lastTimestamp < 0)
					txtArray[1] = "?";
				else
					txtArray[1] = dHelper.formatedTimeLong(dHelper.formatedTimeLong(lastTimestamp));
				
				widgetView.setTextViewText(R.id.widgetInfoLbl, context.getResources().getString(R.string.widget_cigaToday));

				int todayCount = 0;
				try
				{
					// Round-trips the string just built; a failed parse would send 0 to
					// getTask1State.
					todayCount = Integer.parseInt(txtArray[0]);
				}
				catch(NumberFormatException e)
				{}

				int task1State = dHelper.getTask1State(todayCount);
				// Task state 2 hides the smoke button and info rows and shows the end layout, as
				// when task 3 is complete.
				if (task1State == TASK_STOP)
				{
					widgetView.setViewVisibility(R.id.widgetLaySmoke, View.GONE);
					widgetView.setViewVisibility(R.id.widgetLayInfo, View.GONE);
					widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.VISIBLE);
					
					taskLimit = TASK_STOP;
				}
				else if (task1State == TASK_LIMIT1)
				{
					widgetView.setTextViewText(R.id.layStopSmoke, "");
					// Task state 1 switches the button to the evo stop background and blanks the
					// countdown text.
					widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_evo_stop_smoke_selector);
					
					widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.GONE);
					widgetView.setViewVisibility(R.id.layStopSmoke, View.VISIBLE);
					widgetView.setViewVisibility(R.id.widgetLayInfo, View.VISIBLE);
					
					taskLimit = TASK_LIMIT1;
				}
				else
				{
					/*
					 * Таск второй тут
					 */
					String[] task2info = dHelper.getTask2info(true);
					// A null at index 4 means no task 2 limit is running, so the normal evo button
					// shows and taskLimit is TASK_NULL.
					if (task2info[4] == null)
					{
						widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_evo_smoke_selector);
						widgetView.setViewVisibility(R.id.layStopSmoke, View.GONE);
						widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.GONE);
						
						taskLimit = TASK_NULL;
					}
					else
					{
						int task2Time = 0;
						try
						{
							// On a parse failure task2Time stays 0 and falls into the expired case
							// below.
							task2Time = Integer.parseInt(task2info[4]);
						}
						catch (NumberFormatException e)
						{}
						
						/*
						 * Подумать, на самом ли деле закончился граничный таск
						 */
						if (task2Time <= 0)
						{
							/*
							 * И узнать об этом сразу
							 */
							widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.GONE);
							widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_evo_smoke_selector);
							widgetView.setViewVisibility(R.id.layStopSmoke, View.GONE);
							
							taskLimit = TASK_NULL;
						}
						else
						{
							// A positive time, for example 600, becomes countdown text through
							// getFloorTime, shown with the stop background, and taskLimit is
							// TASK_LIMIT2.
							widgetView.setTextViewText(R.id.layStopSmoke, dHelper.getFloorTime(task2Time));
					    	/*
					    	 * МЕНЯЕМ ТЕКСТУРАХИ
					    	 */
							widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.GONE);
							widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_evo_stop_smoke_selector);
							widgetView.setViewVisibility(R.id.layStopSmoke, View.VISIBLE);

							taskLimit = TASK_LIMIT2;
							
						}
					}
					widgetView.setViewVisibility(R.id.widgetLayInfo, View.VISIBLE);
				}
			}
			else
			{
				widgetView.setViewVisibility(R.id.widgetLaySmoke, View.GONE);
				widgetView.setViewVisibility(R.id.widgetLayInfo, View.GONE);
				widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.VISIBLE);
				
				taskLimit = TASK_STOP;
			}
			
		}
		else
		{
			// No branch of no-smoke mode assigns taskLimit, so it keeps its previous value; no
			// text colour is set anywhere here, so widgetCigaCount keeps the layout's colour.
			widgetView.setViewVisibility(R.id.widgetLayInfo, View.VISIBLE);
			widgetView.setViewVisibility(R.id.widgetLaySmoke, View.GONE);
			widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.GONE);
			
			int totalSec = dHelper.getNoSmokeSec();
			
			txtArray[0] = dHelper.formatedTimeLong(dHelper.formatedTimeLong(totalSec));
			
			// Whole hours by integer division pick the checkpoint; for example, 3599 seconds gives
			// 0 and 3600 gives 1.
			int checkPoint = dHelper.getNoSmokeCurrentCP(totalSec/3600);
			int nextCPTime = dHelper.getNoSmokeNextCPTime(checkPoint, totalSec);
			// With a negative time to the next checkpoint the extra row is hidden and slot 1 stays
			// empty.
			if (nextCPTime < 0)
				widgetView.setViewVisibility(R.id.widgetLayDopInfo, View.GONE);
			else
			{
				widgetView.setTextViewText(R.id.widgetTimeTxt, context.getResources().getString(R.string.widget_toNextCP));
				txtArray[1] = dHelper.formatedTimeLong(dHelper.formatedTimeLong(nextCPTime));
				
				widgetView.setViewVisibility(R.id.widgetLayDopInfo, View.VISIBLE);
			}

			widgetView.setTextViewText(R.id.widgetInfoLbl, context.getResources().getString(R.string.widget_txtNoSmoke));
		}
	
		return txtArray;
	}

	/*
	 * Установка данных в базу и штырение их понимая
	 */
	private static void setData(Context context)
	{
		// A fresh check sets taskLimit for setTask1Stress below, whatever the last render left.
		getData(context, new RemoteViews(context.getPackageName(), R.layout.widget_evo));
		// Overwrites the DataHelper that getData stored moments earlier.
		dHelper = new DataHelper(context);
		
		/*
		 * Забираем со стейт-машины инфу о задачах
		 */
		int[] task2Limit = dHelper.getTask2State();
		
		/*
		 * Сохраняем штуку сигару и получаем ID внесенной записи, если он меньше нуля, то все, хана нам
		 */
		long smokeRow = dHelper.setSRecord();	

		/*
		 * И внесение ставшихся данных по времени
		 */
		if (taskLimit == TASK_LIMIT1)
			dHelper.setTask1Stress();
		
		// Task 2 stress is written only with a valid row id and a non-null task 2 state; task 1
		// stress above and the toast below do not depend on smokeRow.
		if ((smokeRow >= 0) && (task2Limit != null))
		{
			dHelper.setTask2Stress(task2Limit[1], smokeRow);
		}

		/*
		 * Тостик
		 */
		Toast.makeText(context, R.string.msgSmokeComplete, Toast.LENGTH_SHORT).show();

	}
	
	static void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetID) 
	{
		/*
		 * Берем нашу инфу для виджета и у будильника
		 */
			RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_evo);

			/*
			 * Активируем запустилось меню
			 */
			Intent menuIntent = new Intent(context, MainActivity.class);
			menuIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			
			// One PendingIntent (request code 1) is shared by all widgets; the info and end
			// layouts both open MainActivity.
			PendingIntent menuPIntent = PendingIntent.getActivity(context, 1, menuIntent, 0); 
			widgetView.setOnClickPendingIntent(R.id.widgetLayInfo, menuPIntent);
			widgetView.setOnClickPendingIntent(R.id.widgetLayEndSmoke, menuPIntent);

			/*
			 * При активации ставим в эфир наш интент
			 */
			Intent activeIntent = new Intent(context, CAWidgetEvo.class);
			activeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			activeIntent.setAction(ACTION_CHANGE);
			
			// Using the widget id as request code keeps one distinct PendingIntent per widget,
			// since extras play no part in PendingIntent matching.
			PendingIntent activePIntent = PendingIntent.getBroadcast(context, widgetID, activeIntent, 0); 
			widgetView.setOnClickPendingIntent(R.id.widgetBtnSmoke, activePIntent);

			/*
			 * Вписываем нашу букву в ссударыню текстарыню
			 */
			String[] txtArray = getData(context, widgetView);
			
			// These lines come after getData, which both fills txtArray and adjusts this
			// widgetView; updateAppWidget then sends the finished view set.
			widgetView.setTextViewText(R.id.widgetCigaCount, txtArray[0]);
			widgetView.setTextViewText(R.id.widgetTimeCount, txtArray[1]);

			/*
			 * Убеждаемся в том, что виджет обновился, выгружая изменения в него
			 */
			appWidgetManager.updateAppWidget(widgetID, widgetView);

	}
	
}
