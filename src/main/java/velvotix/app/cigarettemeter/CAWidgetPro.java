/*
 * Renders a home-screen widget with a smoke button and five colored info lines from DataHelper
 * state. onEnabled schedules a repeating alarm to CAWProAlarmReceiver and onDisabled cancels it.
 * onUpdate renders each id through updateWidget. A button tap comes back as an ACTION_CHANGE
 * broadcast holding the widget id, and onReceive runs setData to record a smoke entry and apply
 * the stress tasks before re-rendering that widget. getData sets visibility, the button drawable
 * and the value text colors, and it leaves the current button mode in the static taskLimit, which
 * setData depends on.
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

/**
 *  Appwidget provider class
 */
public class CAWidgetPro extends AppWidgetProvider {

	/**
	 * Action of the button broadcast set in updateWidget; onReceive compares it ignoring case.
	 */
	static final String ACTION_CHANGE = "ca_pro.change_count";
	
	/**
	 * Repeat interval of the alarm set in onEnabled, 30000 ms or 30 seconds.
	 */
	public static final int WIDGET_UPDATE_PERIOD =  30000; //  Interval of widget update (milliseconds).
    /**
     * Codes compared with getTask1State's result and stored in taskLimit; TASK_LIMIT2 comes only
     * from the getTask2info branch.
     */
    private static final int TASK_LIMIT1 = 1;
    private static final int TASK_LIMIT2 = 3;
    private static final int TASK_STOP = 2;
    
	/**
	 * Reassigned to a new DataHelper by each getData and setData call.
	 */
	static DataHelper dHelper;
    /**
     * Set by getData on every render and on every button press, where setData reads it, so a press
     * acts on the mode at that moment. It starts at 0 whenever the class is loaded fresh.
     */
    private static int taskLimit = 0; // 0 - no mode, 1 - TASK_LIMIT1, 2 - TASK_STOP, 3 - TASK_LIMIT2
	
    /** prepares widget views and returns info lines data
     * @param ctx	Context
     * */
    static String[][] getData(Context ctx, RemoteViews views) {
        
    	int i = 0;
		int taskCount = 0;

        String[][] tmpInfoData = {{"", "", ""}, {"", "", ""}, {"", "", ""}, {"", "", ""}, {"", "", ""}};
		
		dHelper = new DataHelper(ctx);														// DB
										
		// The please view is always hidden; widgetProNeed shows only when getProversionStatus
		// returns 0.
		views.setViewVisibility(R.id.widgetPro_please, View.GONE);
		if(dHelper.getProversionStatus() == 0){
			views.setViewVisibility(R.id.widgetProNeed, View.VISIBLE);
		} else {
			views.setViewVisibility(R.id.widgetProNeed, View.GONE);
		}
		
		// Each of the four regular-mode branches sets the button, the timer panel and the end
		// panel explicitly, along with the button drawable where the button can show.
		if (!dHelper.getNoSmokeMode()){  			// changing interface for regular mode		
	        views.setViewVisibility(R.id.widgetTreeImg, View.GONE);
			
	        // A completed task 3 hides the button, shows the end panel and sets TASK_STOP before
	        // today's count is even read.
	        if (dHelper.isTask3Complete()){			
	        	
	        	taskLimit = TASK_STOP;	        
	        	views.setViewVisibility(R.id.widgetBtnSmoke, View.GONE);
	        	views.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_smoke_pro_selector);
	        	views.setViewVisibility(R.id.layStopSmoke, View.GONE);
	        	views.setViewVisibility(R.id.layEndSmoke, View.VISIBLE);
	        	
			}else{
				// Today's count feeds getTask1State; TASK_STOP and TASK_LIMIT1 are checked in that
				// order.
				taskCount = dHelper.getCCount(DataHelper.PERIOD_TODAY);
				int task1State = dHelper.getTask1State(taskCount);
				if (task1State == TASK_STOP){
					
					taskLimit = TASK_STOP;
					views.setViewVisibility(R.id.widgetBtnSmoke, View.GONE);
					views.setViewVisibility(R.id.layStopSmoke, View.GONE);
					views.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_smoke_pro_selector);			
					views.setViewVisibility(R.id.layEndSmoke, View.VISIBLE);					
				} 				
				else if (task1State==TASK_LIMIT1){
					
					taskLimit = TASK_LIMIT1;
					// TASK_LIMIT1 shows the timer panel with empty text next to the stop-style
					// button.
					views.setTextViewText(R.id.layStopSmoke, "");			// hide timer
					views.setViewVisibility(R.id.layEndSmoke, View.GONE);
	        		views.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_smoke_pro_stop_selector);
	        		views.setViewVisibility(R.id.layStopSmoke, View.VISIBLE);
	        		views.setViewVisibility(R.id.widgetBtnSmoke, View.VISIBLE);
				}
				else{
					// Element 4 of getTask2info(true) is the remaining limit; null shows the plain
					// button and clears taskLimit to 0.
					String[] task2info = dHelper.getTask2info(true);
					String limitLeft = task2info[4];		
					if (limitLeft==null){
						
						views.setViewVisibility(R.id.layStopSmoke, View.GONE);
						views.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_smoke_pro_selector);
						views.setViewVisibility(R.id.layEndSmoke, View.GONE);
						views.setViewVisibility(R.id.widgetBtnSmoke, View.VISIBLE);
						
						taskLimit = 0;
					} 					
					else{    							
						// Text that cannot be parsed leaves rec at 0, the same as an expired
						// limit. Example: "0" gives the plain button and taskLimit 0, while "45"
						// shows getFloorTime(45) with the stop button and sets TASK_LIMIT2.
						int rec = 0; try { rec = Integer.parseInt(limitLeft); } catch (NumberFormatException e1) { }
						if (rec<=0){
							
							taskLimit = 0;
							views.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_smoke_pro_selector);
							views.setViewVisibility(R.id.widgetBtnSmoke, View.VISIBLE);
							views.setViewVisibility(R.id.layEndSmoke, View.GONE);
							views.setViewVisibility(R.id.layStopSmoke, View.GONE);
							
						} else {							
							views.setTextViewText(R.id.layStopSmoke, dHelper.getFloorTime(rec));
							views.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_smoke_pro_stop_selector);			
							views.setViewVisibility(R.id.layEndSmoke, View.GONE);
							views.setViewVisibility(R.id.layStopSmoke, View.VISIBLE);
							views.setViewVisibility(R.id.widgetBtnSmoke, View.VISIBLE);
							
							taskLimit = TASK_LIMIT2;
						}
					}			
				}
			}
			
			// Rows 0 to 4 are filled from getInterfaceData(1) through getInterfaceData(5).
			tmpInfoData[0]=dHelper.getInterfaceData(1);   			// INFO DATA
			tmpInfoData[1]=dHelper.getInterfaceData(2);
			tmpInfoData[2]=dHelper.getInterfaceData(3);
			tmpInfoData[3]=dHelper.getInterfaceData(4);
			tmpInfoData[4]=dHelper.getInterfaceData(5);
			
			int[] tmpLines = dHelper.getInterfaceLinesId();					// visible lines
			int len = tmpLines.length;
			for(i = 0; i < len; i++){
				int infolbl = 0;
				int infoval = 0;
				int linecolor = 0;
				int itm = tmpLines[i];
				if(i == 0){
					infolbl = R.id.widgetInfoLbl1;
					infoval = R.id.widgetInfoVal1;
				} else if(i == 1){
					infolbl = R.id.widgetInfoLbl2;
					infoval = R.id.widgetInfoVal2;
				}  else if(i == 2){
					infolbl = R.id.widgetInfoLbl3;
					infoval = R.id.widgetInfoVal3;
				} else if(i == 3){
					infolbl = R.id.widgetInfoLbl4;
					infoval = R.id.widgetInfoVal4;
				} else {
					infolbl = R.id.widgetInfoLbl5;
					infoval = R.id.widgetInfoVal5;
				}

				if(itm == 0){ 
					linecolor = ctx.getResources().getColor(R.color.infoLine_bg);
				}
				else if(itm == 5 || itm == 6 || itm == 7 || itm == 8 || itm == 17){
					linecolor = ctx.getResources().getColor(R.color.infoLine_bg);
				}
				else if(itm == 1 || itm == 2 || itm == 3 || itm == 4){
					linecolor = ctx.getResources().getColor(R.color.infoLineRed_bg);
				}
				else if (itm == 12 || itm == 13 || itm == 14 || itm == 15 || itm == 16){
					linecolor = ctx.getResources().getColor(R.color.infoLine_bg);
				}
				else if(itm == 9 || itm == 10 || itm == 11 ){
					linecolor = ctx.getResources().getColor(R.color.infoLineS_bg);
				}	
				else if(itm == 101 || itm == 102 || itm == 103 || itm == 104 || itm == 105 ){
					linecolor = ctx.getResources().getColor(R.color.infoLineTask_bg);
				}	
				else{
					linecolor = ctx.getResources().getColor(R.color.infoLine_bg);
				}
				// A 0 entry hides both views, so its computed color is never applied; only the
				// value text is colored, never the label.
				if(itm == 0){
					views.setViewVisibility(infolbl, View.GONE);
					views.setViewVisibility(infoval, View.GONE);
				} else {
					views.setViewVisibility(infolbl, View.VISIBLE);
					views.setViewVisibility(infoval, View.VISIBLE);
					views.setTextColor(infoval, linecolor);
				}
			}			
		}
    	else { // changing interface for NO SMOKE mode
    		    		
    		// No-smoke mode replaces all rows with getNoSmokeInfo's, hides the button and both
    		// panels, shows the tree, and leaves taskLimit as it was.
    		tmpInfoData = dHelper.getNoSmokeInfo();

    		views.setViewVisibility(R.id.widgetBtnSmoke, View.GONE);
    		views.setViewVisibility(R.id.widgetTreeImg, View.VISIBLE);
        	views.setViewVisibility(R.id.layEndSmoke, View.GONE);
        	views.setViewVisibility(R.id.layStopSmoke, View.GONE);
        	views.setInt(R.id.widgetBtnSmoke, "setBackgroundResource", R.drawable.btn_smoke_pro_selector);
			
			// All five lines are forced visible here whatever getInterfaceLinesId would say.
			views.setViewVisibility(R.id.widgetInfoLbl1, View.VISIBLE);
			views.setViewVisibility(R.id.widgetInfoVal1, View.VISIBLE);
			views.setViewVisibility(R.id.widgetInfoLbl2, View.VISIBLE);
			views.setViewVisibility(R.id.widgetInfoVal2, View.VISIBLE);
			views.setViewVisibility(R.id.widgetInfoLbl3, View.VISIBLE);
			views.setViewVisibility(R.id.widgetInfoVal3, View.VISIBLE);
			views.setViewVisibility(R.id.widgetInfoLbl4, View.VISIBLE);
			views.setViewVisibility(R.id.widgetInfoVal4, View.VISIBLE);
			views.setViewVisibility(R.id.widgetInfoLbl5, View.VISIBLE);
			views.setViewVisibility(R.id.widgetInfoVal5, View.VISIBLE);
			
			// Every value uses infoLineG_bg in this mode, regardless of line ids.
			views.setTextColor(R.id.widgetInfoVal1, ctx.getResources().getColor(R.color.infoLineG_bg));
			views.setTextColor(R.id.widgetInfoVal2, ctx.getResources().getColor(R.color.infoLineG_bg));
			views.setTextColor(R.id.widgetInfoVal3, ctx.getResources().getColor(R.color.infoLineG_bg));
			views.setTextColor(R.id.widgetInfoVal4, ctx.getResources().getColor(R.color.infoLineG_bg));
			views.setTextColor(R.id.widgetInfoVal5, ctx.getResources().getColor(R.color.infoLineG_bg));
		}
		
		// updateWidget reads only columns 0 and 1 of each row.
		return tmpInfoData;
	}
    
    /** set data from button event.
     * @param ctx	Context
     * */
    private static void  setData(Context ctx){
    	
    	// A fresh check sets taskLimit for setTask1Stress below, whatever the last render left.
    	getData(ctx, new RemoteViews(ctx.getPackageName(), R.layout.widget_pro));
    	// The views built for getData above are thrown away; the taskLimit that getData leaves is
    	// the only result used.
    	dHelper = new DataHelper(ctx);

    	// Taken before setSRecord writes the new entry, so it is the state before this tap;
    	// element 1 is passed on below.
    	int[] task2State = dHelper.getTask2State();
    	
    	// records and checks task
    	long smokeRow = dHelper.setSRecord();
    	// Depends on taskLimit from the getData call at the start of this method; only TASK_LIMIT1
    	// triggers setTask1Stress.
    	if  (taskLimit==TASK_LIMIT1) {
    		dHelper.setTask1Stress();											// stress level task mode "new cig"
    	}	
		// The task 2 step needs a non-negative row id from setSRecord and a non-null state;
		// otherwise only the record and the toast happen.
		if ((smokeRow>=0) && (task2State != null)) {
			dHelper.setTask2Stress(task2State[1], smokeRow);				// stress level task mode "once until limit"
		}
    	
		Toast.makeText(ctx, R.string.msgSmokeComplete, Toast.LENGTH_SHORT).show();	// a Toast notification
		
    	
    }
    
    
	/**
	 * Each call starts from a fresh RemoteViews, so nothing set by an earlier render carries over
	 * to this push.
	 */
	static void updateWidget(Context ctx, AppWidgetManager appWidgetManager, int appWidgetId) {
		 RemoteViews views = new RemoteViews(ctx.getPackageName(), R.layout.widget_pro);
		 
		 // package configuration
		 Intent menuIntent = new Intent(ctx, MainActivity.class);
		 menuIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
		 // The parent layout opens MainActivity with the configure action; request code 1 is the
		 // same for every widget.
		 views.setOnClickPendingIntent(R.id.widgetLayParent, PendingIntent.getActivity(ctx, 1, menuIntent, 0));

		 // define intent to call CAWidgetPro
		 Intent widgetIntent = new Intent(ctx, CAWidgetPro.class);
		 widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		 widgetIntent.setAction(ACTION_CHANGE);
		 // The request code is the widget id, which keeps a separate PendingIntent, and so a
		 // separate id extra, for each widget.
		 views.setOnClickPendingIntent(R.id.widgetBtnSmoke, PendingIntent.getBroadcast(ctx, appWidgetId, widgetIntent, 0));
				
		 // getData returns the row strings used below and sets visibility and colors on the same
		 // views.
		 String[][] tmp = CAWidgetPro.getData(ctx, views);   			// data for updateAppWidget 
		 
		 views.setTextViewText(R.id.widgetInfoLbl1, tmp[0][0]);
		 views.setTextViewText(R.id.widgetInfoVal1, tmp[0][1]);
		 views.setTextViewText(R.id.widgetInfoLbl2, tmp[1][0]);
		 views.setTextViewText(R.id.widgetInfoVal2, tmp[1][1]);
		 views.setTextViewText(R.id.widgetInfoLbl3, tmp[2][0]);
		 views.setTextViewText(R.id.widgetInfoVal3, tmp[2][1]);
		 views.setTextViewText(R.id.widgetInfoLbl4, tmp[3][0]);
		 views.setTextViewText(R.id.widgetInfoVal4, tmp[3][1]);
		 views.setTextViewText(R.id.widgetInfoLbl5, tmp[4][0]);
		 views.setTextViewText(R.id.widgetInfoVal5, tmp[4][1]);
		 
		 // Replaces everything this widget id displays.
		 appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	@Override
    public void onDeleted(Context context, int[] appWidgetIds) {  
    	super.onDeleted(context, appWidgetIds);
            
    }
    

    @Override  
    public void onDisabled(Context context) {  
	    super.onDisabled(context);
	    
        // Matches the intent and request code 0 used in onEnabled, so this cancels that repeating
        // alarm.
        Intent intent = new Intent(context, CAWProAlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
 
            
        am.cancel(sender);
            
    }
    
    @Override  
    public void onEnabled(Context context) {  
        super.onEnabled(context);
        
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);  
           
        Intent intent = new Intent(context, CAWProAlarmReceiver.class);  
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);  
           
        // The first alarm fires 300 ms from now and then repeats every WIDGET_UPDATE_PERIOD ms,
        // waking the device each time.
        am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300, WIDGET_UPDATE_PERIOD, sender);  
            
    } 
    
	@Override
	public void onReceive(Context ctx, Intent intent) {
	
		
		super.onReceive(ctx, intent);     
        String action = intent.getAction();
        // Only the button action is handled; super.onReceive above already dispatched the standard
        // widget broadcasts.
        if (action.equalsIgnoreCase(ACTION_CHANGE))
       	  {
        	int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        	Bundle extras = intent.getExtras();
			if (extras != null) {
			  appWidgetId = extras.getInt(
			      AppWidgetManager.EXTRA_APPWIDGET_ID, 
			      AppWidgetManager.INVALID_APPWIDGET_ID);
			}

			// Without extras or a valid id, neither the record nor the refresh happens.
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				
		        // setData runs first so the refresh below reflects the new entry.
		        setData(ctx);
				AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
				updateWidget(ctx, appWidgetManager, appWidgetId);
			}
        }
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		
		
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Update each of the widgets
        for (int i : appWidgetIds) {
			// Every id gets its own full render, including a new DataHelper inside getData.
			updateWidget(context, appWidgetManager, i);
        }
        
		
	}
}
