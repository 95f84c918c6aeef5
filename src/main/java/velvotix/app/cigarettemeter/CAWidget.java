/*
 * Home-screen widget that shows one of two views. Normally it shows today's cigarette count and
 * the time since the last one; in no-smoke mode it shows smoke-free time and the time to the next
 * checkpoint. Its button records a cigarette. onEnabled and onDisabled start and stop a repeating
 * alarm aimed at MRPAlarmReceiver. onUpdate and button taps both go through updateWidget, which
 * wires the click intents and fills the texts from getData. getData reads everything from a
 * DataHelper, picks which layouts show, and leaves its verdict in the static taskLimit; a tap runs
 * setData, which refreshes that verdict, writes the record and task data, and then the tapped
 * widget is redrawn.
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

public class CAWidget extends AppWidgetProvider 
{
	/**
	 * Action placed on each widget's button intent; onReceive only acts on broadcasts whose action
	 * equals it, ignoring case.
	 */
	static final String ACTION_CHANGE = "ca.change_count";
	/**
	 * Alarm repeat interval in milliseconds, so 30000 is 30 seconds; CAWidgetEvo schedules its own
	 * alarm with this value too.
	 */
	public static final int WIDGET_UPDATE_PERIOD = 30000;
	/**
	 * Values stored in taskLimit; 1 and 2 are compared directly with the result of getTask1State
	 * in getData, so they must keep matching what DataHelper returns.
	 */
	private static final int TASK_NULL = 0;
	private static final int TASK_LIMIT1 = 1;
	private static final int TASK_STOP = 2;
	private static final int TASK_LIMIT2 = 3;
	/**
	 * State from the last getData call; setData makes that call itself before it reads it. It is
	 * static, so every instance of this widget shares it, and it starts at TASK_NULL in a fresh
	 * process.
	 */
	private static int taskLimit = TASK_NULL;
	
	/**
	 * Replaced by a new DataHelper at the start of every getData call and again in setData; being
	 * static, the last assignment serves every instance.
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
		// Built with the same target class and request code 0 as in onEnabled, because
		// AlarmManager.cancel only removes an alarm whose PendingIntent matches this one.
		Intent mrpAlarmIntent = new Intent(context, MRPAlarmReceiver.class);
		PendingIntent mrpPendingIntent = PendingIntent.getBroadcast(context, 0, mrpAlarmIntent, 0);
		AlarmManager mrpAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mrpAlarmManager.cancel(mrpPendingIntent);
	}

	@Override
	public void onEnabled(Context context) 
	{
		super.onEnabled(context);
		/*
		 * Активируем будильник
		 */
		AlarmManager mrpAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent mrpAlarmIntent = new Intent(context, MRPAlarmReceiver.class);
		PendingIntent mrpPendingIntent = PendingIntent.getBroadcast(context, 0, mrpAlarmIntent, 0);
		// First fire is 300 ms from now, then every 30 s; RTC_WAKEUP wakes the device for each one
		// until onDisabled cancels it.
		mrpAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300L, CAWidget.WIDGET_UPDATE_PERIOD, mrpPendingIntent);
	}

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// The base class first dispatches the standard widget broadcasts to onUpdate, onEnabled
		// and the rest; only then is the button action checked.
		super.onReceive(context, intent);
		
		if (intent.getAction().equalsIgnoreCase(ACTION_CHANGE))
		{
			 /* Параметры, которые передали в Intent-е */
		    Bundle extras = intent.getExtras();

		    // Stays invalid when the intent carries no extras or no id, and then the tap is
		    // ignored: nothing is written and no widget is redrawn.
		    int widgetID = AppWidgetManager.INVALID_APPWIDGET_ID;
		    if (extras != null) 
				widgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		    
			if (widgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
			{
				// The record is written before the redraw so the redraw already shows the new
				// count; only the tapped widget is redrawn here.
				setData(context);
			    
			    /*
				 * Обновляем текстуху
				 */
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
				CAWidget.updateWidget(context, appWidgetManager, widgetID);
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
			CAWidget.updateWidget(context, appWidgetManager, id);
	}
	
	/*
	 * Установка данных в виджеты
	 */
	static String[] getData(Context context, RemoteViews widgetView)
	{
		// Slot 0 becomes the big number and slot 1 the time line in updateWidget; a slot that no
		// branch fills stays empty.
		String[] txtArray = {"", ""};
		
		//TODO сделать ошибки на этот счет
		dHelper = new DataHelper(context);

		widgetView.setViewVisibility(R.id.widgetPro_please, View.GONE);
		
		/*
		 * А проверочка, не сделать ли нам режим непокурения...
		 */
		if(!dHelper.getNoSmokeMode())
		{
			// Each call sets every visibility it relies on, because updateWidget starts from a
			// fresh RemoteViews, so any view not set here falls back to the layout's default.
			widgetView.setViewVisibility(R.id.widgetLaySmoke, View.VISIBLE);
			widgetView.setViewVisibility(R.id.widgetLayDopInfo, View.VISIBLE);
			
			widgetView.setTextViewText(R.id.widgetTimeTxt, context.getResources().getString(R.string.widget_txtTime));
			/*
			 * Отсечка в режиме "не хочу больше ничего знать о сигарете
			 */
			if(!dHelper.isTask3Complete())
			{
				txtArray[0] = Integer.toString(dHelper.getCCount(DataHelper.PERIOD_TODAY));
				
				// A negative timestamp means there is no last cigarette, and slot 1 then shows
				// "?".
				long lastTimestamp = dHelper.getLastSmokeTimestampSQL();
				if (lastTimestamp < 0)
					txtArray[1] = "?";
				else
					txtArray[1] = dHelper.formatedTimeLong(dHelper.formatedTimeLong(lastTimestamp));
				
				widgetView.setTextViewText(R.id.widgetInfoLbl, context.getResources().getString(R.string.widget_cigaToday));
				widgetView.setTextColor(R.id.widgetCigaCount, context.getResources().getColor(R.color.infoLineRed_bg));

				// The count is parsed back from the string just built; if parsing ever failed, 0
				// would go to getTask1State.
				int todayCount = 0;
				try
				{
					todayCount = Integer.parseInt(txtArray[0]);
				}
				catch(NumberFormatException e)
				{}

				int task1State = dHelper.getTask1State(todayCount);
				// Task state 2 swaps the smoke button and info rows for the end layout, the same
				// screen shown when task 3 is complete.
				if (task1State == TASK_STOP)
				{
					widgetView.setViewVisibility(R.id.widgetLaySmoke, View.GONE);
					widgetView.setViewVisibility(R.id.widgetLayInfo, View.GONE);
					widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.VISIBLE);
					
					taskLimit = TASK_STOP;
				}
				else if (task1State == TASK_LIMIT1)
				{
					// Task state 1 shows the stop-style button background with an empty countdown
					// text.
					widgetView.setTextViewText(R.id.layStopSmoke, "");
					widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_resmoke_stop_selector);
					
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
					// Index 4 of the task 2 info holds a remaining time; null means no active
					// limit, so the normal button shows and taskLimit becomes TASK_NULL.
					if (task2info[4] == null)
					{
						widgetView.setViewVisibility(R.id.layStopSmoke, View.GONE);
						widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_resmoke_selector);
						widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.GONE);
						
						taskLimit = TASK_NULL;
					}
					else
					{
						int task2Time = 0;
						try
						{
							// An unparsable value leaves task2Time at 0, which the next test
							// treats the same as an expired limit.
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
							widgetView.setViewVisibility(R.id.layStopSmoke, View.GONE);
							widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_resmoke_selector);
							
							taskLimit = TASK_NULL;
						}
						else
						{
							// A positive remaining time, for example 1800, is handed to
							// getFloorTime for the countdown text, alongside the stop-style
							// background and TASK_LIMIT2.
							widgetView.setTextViewText(R.id.layStopSmoke, dHelper.getFloorTime(task2Time));
					    	/*
					    	 * МЕНЯЕМ ТЕКСТУРАХИ
					    	 */
							widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.GONE);
							widgetView.setViewVisibility(R.id.layStopSmoke, View.VISIBLE);
							widgetView.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_resmoke_stop_selector);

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
			// This no-smoke branch never assigns taskLimit, so it keeps the value from the last
			// smoking-mode call, or TASK_NULL in a fresh process.
			widgetView.setViewVisibility(R.id.widgetLayInfo, View.VISIBLE);
			widgetView.setViewVisibility(R.id.widgetLaySmoke, View.GONE);
			widgetView.setViewVisibility(R.id.widgetLayEndSmoke, View.GONE);
			
			int totalSec = dHelper.getNoSmokeSec();
			
			txtArray[0] = dHelper.formatedTimeLong(dHelper.formatedTimeLong(totalSec));
			
			// The checkpoint lookup takes whole hours by integer division; for example, 7300
			// seconds gives 2.
			int checkPoint = dHelper.getNoSmokeCurrentCP(totalSec/3600);
			int nextCPTime = dHelper.getNoSmokeNextCPTime(checkPoint, totalSec);
			// A negative time to the next checkpoint hides the extra info row and leaves slot 1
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
			widgetView.setTextColor(R.id.widgetCigaCount, context.getResources().getColor(R.color.infoLineG_bg));
		}
	
		return txtArray;
	}

	/*
	 * Установка данных в базу и штырение их понимая
	 */
	private static void setData(Context context)
	{
		// A fresh check sets taskLimit for setTask1Stress below, whatever the last render left.
		getData(context, new RemoteViews(context.getPackageName(), R.layout.widget));
		// This second DataHelper replaces the one getData just stored in the static field.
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
		
		// setTask2Stress needs both a non-negative row id and a non-null task 2 state;
		// setTask1Stress above runs whatever smokeRow is, and the toast below shows in every case.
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
			RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget);

			/*
			 * Активируем запустилось меню
			 */
			Intent menuIntent = new Intent(context, MainActivity.class);
			menuIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
			
			// Request code 1 with flags 0 yields one PendingIntent shared by all widgets; tapping
			// the info or end layout opens MainActivity with the configure action.
			PendingIntent menuPIntent = PendingIntent.getActivity(context, 1, menuIntent, 0); 
			widgetView.setOnClickPendingIntent(R.id.widgetLayInfo, menuPIntent);
			widgetView.setOnClickPendingIntent(R.id.widgetLayEndSmoke, menuPIntent);

			/*
			 * При активации ставим в эфир наш интент
			 */
			Intent activeIntent = new Intent(context, CAWidget.class);
			activeIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetID);
			activeIntent.setAction(ACTION_CHANGE);
			
			// The widget id is the request code because PendingIntent matching ignores extras:
			// with one shared code and flags 0, every widget would get the first intent made, with
			// its id. Widgets 5 and 9 get codes 5 and 9, so each tap reports its own id.
			PendingIntent activePIntent = PendingIntent.getBroadcast(context, widgetID, activeIntent, 0); 
			widgetView.setOnClickPendingIntent(R.id.widgetBtnSmoke, activePIntent);

			/*
			 * Вписываем нашу букву в ссударыню текстарыню
			 */
			String[] txtArray = getData(context, widgetView);
			
			// getData has to run first, since it fills txtArray and sets visibilities on this same
			// widgetView; updateAppWidget then pushes the whole set.
			widgetView.setTextViewText(R.id.widgetCigaCount, txtArray[0]);
			widgetView.setTextViewText(R.id.widgetTimeCount, txtArray[1]);

			/*
			 * Убеждаемся в том, что виджет обновился, выгружая изменения в него
			 */
			appWidgetManager.updateAppWidget(widgetID, widgetView);

	}
	
}
