/*
 * Builds a tabbed options screen in which each tab hosts its own options activity, launched from
 * an intent. The second tab depends on BaseActivity.noSmokeModeStatic: it is the Display tab when
 * the flag is false and the Health tab when it is true. A single tab-change listener restyles
 * every tab indicator through setTabBG and swaps the header label for the selected tab's
 * description, matching tabs by their tag strings.
 */
package velvotix.app.cigarettemeter;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class OptionsActivity extends TabActivity {
	
	/**
	 * These tags are used both to create the tabs and to identify them in onTabChanged, so every
	 * value must stay distinct or the wrong description would be shown.
	 */
	private static final String TAB_TAG_CIGA = "tabCiga";
	private static final String TAB_TAG_DISPLAY = "tabDisplay";
	private static final String TAB_TAG_HEALTH = "tabHealth";
	private static final String TAB_TAG_OTHER= "tabOther";
	private static final String TAB_TAG_RESET = "tabReset";
	private static final String TAB_TAG_TASK = "tabTask";
	
	/**
	 * Resets every indicator to the normal selector, then overrides only the current tab with the
	 * selected selector; doing it the other way round would wipe out the selected style. Call it
	 * only after the tabs have been added, because it reads the child at the current tab index.
	 */
	public static void setTabBG(TabHost tabHost){
		
		for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
	    {
	    	tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tabhost_bg_selector);
	    }

		// selected
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundResource(R.drawable.tabhost_bg_selected_selector); 
		
	}
	
	// show total memory in the label
	private void testMemInfo(){
		
		((TextView)findViewById(R.id.txtOptionsLabel)).setText("M: " + Runtime.getRuntime().totalMemory());
				
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {

         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_options_tabhost);

         
         final TabHost tabHost = getTabHost();

         
         // Cigarette options tab
         TabHost.TabSpec tSCiga = tabHost.newTabSpec(TAB_TAG_CIGA);
         // setting Title for the Tab
         tSCiga.setIndicator(getResources().getString(R.string.optTab_tabOptions));
         // TabActivity runs the activity named by this intent inside the tab's content area, so
         // each options page keeps its own lifecycle and layout.
         Intent intentCiga = new Intent(this, OptionsCigaActivity.class);
         tSCiga.setContent(intentCiga);
         tabHost.addTab(tSCiga);

         // Exactly one of Display or Health is added, so the screen always has five tabs. The flag
         // is read only here, so a change to it appears the next time this screen is created.
         if(BaseActivity.noSmokeModeStatic == false){
	         //Display Tab
	         TabHost.TabSpec tSDisplay = tabHost.newTabSpec(TAB_TAG_DISPLAY);
	         tSDisplay.setIndicator(getResources().getString(R.string.optTab_tabDisplay));
	         Intent intentDisplay = new Intent(this, OptionsDisplayActivity.class);
	         tSDisplay.setContent(intentDisplay);
	         tabHost.addTab(tSDisplay);
         }else{
        	 //Health Tab
 	         TabHost.TabSpec tSHealth = tabHost.newTabSpec(TAB_TAG_HEALTH);
 	         tSHealth.setIndicator(getResources().getString(R.string.optTab_tabHealth));
 	         Intent intentHealth = new Intent(this, OptionsHealthActivity.class);
 	         tSHealth.setContent(intentHealth);
 	         tabHost.addTab(tSHealth);
         }
         
         //TaskOptions Tab 
         TabHost.TabSpec tSTask = tabHost.newTabSpec(TAB_TAG_TASK);
         tSTask.setIndicator(getResources().getString(R.string.optTab_tabTask));
         Intent intentTask = new Intent(this, OptionsTaskActivity.class);
         tSTask.setContent(intentTask);
         tabHost.addTab(tSTask);
         
         //Reset Tab
         TabHost.TabSpec tSReset = tabHost.newTabSpec(TAB_TAG_RESET);
         tSReset.setIndicator(getResources().getString(R.string.optTab_tabReset));
         Intent intentReset = new Intent(this, OptionsResetActivity.class);
         tSReset.setContent(intentReset);
         tabHost.addTab(tSReset);

         
         //Other Tab
         TabHost.TabSpec tSOther = tabHost.newTabSpec(TAB_TAG_OTHER);
         tSOther.setIndicator(getResources().getString(R.string.optTab_tabOther));
         Intent intentOther = new Intent(this, OptionsOtherActivity.class);
         tSOther.setContent(intentOther);
         tabHost.addTab(tSOther);
         
         // Looked up once and declared final so the anonymous listener can capture it.
         final TextView txtLabel = (TextView) findViewById(R.id.txtOptionsLabel);  
         tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
        	 
        	  @Override
        	  public void onTabChanged(String tabId) {
        		setTabBG(tabHost);
                
        		  // Each branch compares the tab id against a tag constant; an id that matches
        		  // none of them leaves the label as it is.
        		  if(tabId.equals(TAB_TAG_CIGA)){
                	txtLabel.setText(getResources().getString(R.string.optTab_tabOptionsDT));
                }else if(tabId.equals(TAB_TAG_DISPLAY)){
                	txtLabel.setText(getResources().getString(R.string.optTab_tabDisplayDT));
                }else if(tabId.equals(TAB_TAG_RESET)){
                	txtLabel.setText(getResources().getString(R.string.optTab_tabResetDT));
                }else if(tabId.equals(TAB_TAG_OTHER)){
                	txtLabel.setText(getResources().getString(R.string.optTab_tabOtherDT));
                }else if(tabId.equals(TAB_TAG_TASK)){
                	txtLabel.setText(getResources().getString(R.string.optTab_tabTaskDT));
                }else if(tabId.equals(TAB_TAG_HEALTH)){
                	txtLabel.setText(getResources().getString(R.string.optTab_tabHealthDT));
                }
        	  }
        	});
         
         Button btnQuit = (Button) findViewById(R.id.btnOptionsQuit);
		 btnQuit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		 
	     // The listener is registered after the tabs are added, so it does not run for the tab
	     // shown first; this call gives that tab its selected background.
	     setTabBG(tabHost);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    }  

}
