/*
 * Hosts export and import as two tabs inside a TabHost, each tab running its own activity.
 * setTabBG gives every tab the normal background and the current tab the selected one; it runs
 * once after the tabs are added and again on each tab change.
 */
package velvotix.app.cigarettemeter;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

@SuppressWarnings("deprecation")
public class EIActivity extends TabActivity {
	protected static final String COLUMN_NAME_1 = "ROW_NUMBER";
	protected static final String COLUMN_NAME_2 = "CIGARETTE";
	protected static final String COLUMN_NAME_3 = "NICOTINE";
	protected static final String COLUMN_NAME_4 = "TAR";
	protected static final String COLUMN_NAME_5 = "CAGE";
	protected static final String COLUMN_NAME_6 = "COST";
	protected static final String COLUMN_NAME_8 = "DATE";
	protected static final String COLUMN_NAME_9 = "ADDED_MANUALLY";

	private static final String TAB_TAG_EXPORT = "tabExport";
	private static final String TAB_TAG_IMPORT = "tabImport";
	
	/**
	 * All tabs are reset first, or the previously current tab would keep the selected background.
	 */
	public static void setTabBG(TabHost tabHost){
		for  (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++){
			tabHost.getTabWidget().getChildAt(i).setBackgroundResource(R.drawable.tabhost_bg_selector);
		}
		tabHost.getTabWidget().getChildAt(tabHost.getCurrentTab()).setBackgroundResource(R.drawable.tabhost_bg_selected_selector);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_export_import);
		
		final TabHost tabHost = getTabHost();
	    
	    TabHost.TabSpec tabSpec = tabHost.newTabSpec(TAB_TAG_EXPORT);
	    tabSpec.setIndicator(getResources().getString(R.string.ei_export_lbl));
	    // Each tab's content is a whole activity started by the TabHost, not a view from this
	    // layout.
	    tabSpec.setContent(new Intent(this, TabExportActivity.class));
	    tabHost.addTab(tabSpec);
	    
	    tabSpec = tabHost.newTabSpec(TAB_TAG_IMPORT);
	    tabSpec.setIndicator(getResources().getString(R.string.ei_import_lbl));
	    tabSpec.setContent(new Intent(this, TabImportActivity.class));
	    tabHost.addTab(tabSpec);
	    
	    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener(){
	    	public void onTabChanged(final String tabId) {
	    		setTabBG(tabHost);
	    	}
	    });

    	// Called once here so the first tab is marked before any change event fires.
    	setTabBG(tabHost);
	}
}
