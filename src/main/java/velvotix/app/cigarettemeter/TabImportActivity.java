/*
 * Imports smoking records from a CSV file in the external storage root into the tbl_smoke table.
 * The OK button first checks the storage read permission. When it is missing, a separate activity
 * is started for a result, and the import task runs only on RESULT_OK; otherwise an alert closes
 * the activity. The background task checks each data row and, inside one transaction, inserts the
 * rows whose date is not already stored, leaving its outcome in errorMsg and a Boolean.
 * onPostExecute then either shows a toast and finishes, or opens the failure dialog, whose text
 * onCreateDialog builds from errorMsg.
 */
package velvotix.app.cigarettemeter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class TabImportActivity  extends BaseActivity {

	private static final String OUTPUT_FILE_NAME = "cigarette_analytics_stats.csv";
	private static final String GA_SCREEN_LABEL = "IMPORT SCREEN";
	private static final int IMPORTFAIL_DIALOG = 1;
	private static final int ALLOW_RESULT_REQUEST = 17;
	/**
	 * Written by the background task and read afterwards by onPostExecute and onCreateDialog.
	 * After a run with a true result, null means every data row was imported.
	 */
	private String errorMsg = null;
	private  File file = null;


	/**
	 * Shown when permission was not granted. Its only button sets RESULT_CANCELED and closes the
	 * activity, so no import is attempted.
	 */
	private void showAlert(){
		AlertDialog.Builder builder;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		} else {
			builder = new AlertDialog.Builder(this);
		}
		builder.setTitle("No permission").setMessage("You need to allow Cigarette Analytics to read device storage to import/export the statistic!")
		.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				Log.d("CIGA TEST", "NegativeButton onClick");
				setResult(RESULT_CANCELED);
				finish();
			}})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data){
		if(requestCode==ALLOW_RESULT_REQUEST){

			// Only RESULT_OK from the permission activity starts the import. Any other result,
			// including the RESULT_CANCELED that a back press returns, ends in the no-permission
			// alert.
			if(resultCode==RESULT_OK){
				Log.d("CIGA TEST", "Start execute!");
				new ImportDatabaseCSVTask().execute();
			}else{
				showAlert();
			}
		}
	}

	private class ImportDatabaseCSVTask extends AsyncTask<String, Void, Boolean> {
		
		/**
		 * Built when the task is constructed on the UI thread, shown in onPreExecute and dismissed
		 * in onPostExecute.
		 */
		private final ProgressDialog dialog =  new ProgressDialog(TabImportActivity.this); 

	    @Override
	    protected Boolean doInBackground(final String... args){
	    	boolean result = true; //true show success/failed msg for user
			
	    	File exportDir = new File(Environment.getExternalStorageDirectory(), "");
	        if (!exportDir.exists()) {
	            exportDir.mkdirs();
	        }
	        FileReader fr;
	        // The file name is fixed. If the file is missing, the FileReader constructor throws
	        // FileNotFoundException, which the outer catch reports as a not-found failure.
	        file = new File(exportDir, OUTPUT_FILE_NAME);
	        
	        try {
	        	fr = new FileReader(file);
	        	CSVReader csvReader = new CSVReader(fr);
				
	        	try{
	        		int countRow = 0;		
	        		int successSmoke = 0; //success import smoke
	        		String lastSmokeDate = null;
	        		String[] row = null; 
	        		
	        		
	        		// All inserts share one transaction. If any exception escapes the loop,
	        		// endTransaction runs without setTransactionSuccessful, so every insert from
	        		// this file is rolled back while an outer catch reports the failure.
	        		db.beginTransaction();
	                try {
	                	while((row = csvReader.readNext()) != null) {
	                		
	                		// Row 0 is the header and is skipped, but countRow still counts it, so
	                		// the number of data rows is countRow - 1.
	                		if(countRow > 0) {
	        				
	        					// Column 1 must be at most 128 characters and column 6 exactly 19
	        					// or 16. Column 7 must be "0" or "1", columns 2, 4 and 5 numeric
	        					// and non-zero, and column 3 numeric with zero allowed. Column 0
	        					// is never read. A row with fewer than 8 fields throws
	        					// ArrayIndexOutOfBoundsException, which reaches the generic catch
	        					// and fails the whole import, while a row that only fails these
	        					// checks is skipped.
	        					if( row[1].length() <= 128 && (row[6].length() == 19 || row[6].length() == 16) 
	        							&& (row[7].equals("0") || row[7].equals("1"))     					
	    			    				&& BaseActivity.isNumericAndNotZero(row[2]) && BaseActivity.isNumeric(row[3])
	    			    				&& BaseActivity.isNumericAndNotZero(row[4]) && BaseActivity.isNumericAndNotZero(row[5])) {
	        						
	        					
	        						//check an import record if there are the same smoking date as in the table
	        						
	        						Cursor c = db.query("tbl_smoke", new String[]{"date"}, 
				        									"date = ?", new String[]{row[6]}, null, null, null);  
	        						
	        						// A date equal to one already in the table is skipped and
	        						// later counted as not imported. This includes a date inserted
	        						// earlier from this same file, since the query runs inside the
	        						// same transaction.
	        						if (!c.moveToFirst()) {
	        							String sql="INSERT INTO tbl_smoke (ciga, nicotine, tar, cage, price, date, manual) VALUES (?, ?, ?, ?, ?, ?, ?);";
	        							
	        							db.execSQL(sql, new Object[]{row[1], row[2], row[3], row[4], row[5], row[6], row[7]});
	        							successSmoke++;
	        						}
									// Set for every valid row, inserted or not, so this ends as
									// the earliest date of the valid rows, whatever their order.
									if (lastSmokeDate == null || row[6].compareTo(lastSmokeDate) < 0) lastSmokeDate = row[6];
	        						c.close();
	        					} 
     				        				        						
	        				}	
	        					
	        				countRow++;
	                	}
	                	db.setTransactionSuccessful();
	                }
	                finally {
	                    db.endTransaction();
	                }	                
	                
	                // An empty file gives countRow 0 and a header-only file gives 1. Both report
	                // the no-data error and return false.
	                if(countRow <= 1) { //file has a header only, no data rows
	                	errorMsg = getResources().getString(R.string.ei_failimport_dialog_error3);
	                	sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Fail", "File Not Data", 1L);
	                	result = false;
	                }
	                else {
	                	// Example: a header plus 5 rows with 3 inserted gives countRow 6, so the
	                	// message is formatted with 3, 5 and 2. The result stays true, so this
	                	// message appears as a toast rather than in the failure dialog.
	                	if(successSmoke < (countRow-1)) { //some rows were skipped
	                		String badResult = getResources().getString(R.string.ei_import_badResult);
	                		errorMsg = String.format(badResult, successSmoke,(countRow-1),(countRow-1-successSmoke));
	                		sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Fail", "Success Partly", 1L);
	                	}
	                }
                //when something was imported, move the app reg date to lastSmokeDate if that date is earlier
                if(successSmoke > 0) {
                    // lastSmokeDate is non-null here, because every inserted row first passed the
                    // checks that set it. Only the first 10 characters of the stored registration
                    // date are compared, and the date is replaced when getDiffDate returns a
                    // negative value.
                    if (getDiffDate(getAppRegDate().substring(0,10), lastSmokeDate) < 0)
                        setAppRegDate(lastSmokeDate);
                }
	                
	        	}
	        	catch(IOException ex) {
	        		// Raised by readNext while parsing the file.
	        		errorMsg = getResources().getString(R.string.ei_failimport_dialog_error2);
	        		sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Fail", "File Bad Structure", 1L);
	        		Log.d("CIGA TEST", "TabImportActivity. IOException e:"+ex);
	        		result = false;
	        	}
	        	finally {
	        		// Closed on every path, a short row's exception included.
	        		csvReader.close();
	        	}
	        } 	    
	        catch(FileNotFoundException e) {
	        	errorMsg = getResources().getString(R.string.ei_failimport_dialog_error1);
	        	sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Fail", "File Not Found", 1L);
	 	        Log.d("CIGA TEST", "TabImportActivity. FileNotFoundException e:"+e);
	        	result = false;
	        }
	    	catch(Exception e) {
	    		// Catches anything else thrown while reading or inserting, such as a short row or
	    		// a database error, and reports it the same way as a malformed file.
	    		errorMsg = getResources().getString(R.string.ei_failimport_dialog_error2);
	 	        Log.d("CIGA TEST", "TabImportActivity. Exception e:"+e);
	        	sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Fail", "File Bad Structure", 1L);
	        	result = false;
	        }

	    	return result;
	    }

		@Override
	    protected void onPreExecute()
	    {
			String impProgress = getResources().getString(R.string.ei_import_progress);
	        dialog.setMessage(impProgress);
	        dialog.show();
	    }
		
		@Override
	    protected void onPostExecute(final Boolean success)
	    {
			if (dialog.isShowing()) {
	            dialog.dismiss();
	        }
	        
			// True with a null errorMsg is a full import; true with errorMsg set is a partial
			// import shown as a toast. Both close the activity. False opens the failure dialog,
			// which closes the activity when dismissed.
			if(success) {
				
				if(errorMsg == null) {
					String succResult = getResources().getString(R.string.ei_import_succResult);
					Toast.makeText(TabImportActivity.this, succResult,Toast.LENGTH_LONG).show();  
				   sendGAEvent(GA_SCREEN_LABEL, "Import Stats", "Success", null, 1L);
					TabImportActivity.this.finish();
				}
				else {
					Toast.makeText(TabImportActivity.this, errorMsg,Toast.LENGTH_LONG).show();  
					TabImportActivity.this.finish();
				}
				
			}
			else
				showDialog(IMPORTFAIL_DIALOG);
	    }
	}

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     requestWindowFeature(Window.FEATURE_NO_TITLE);
	     setContentView(R.layout.activity_tab_import);	     
	     
	     Button btnOk = (Button) findViewById(R.id.import_btnOk);
	     btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On API 16 and above the runtime read permission is checked; below that the
				// import starts directly.
				if (Build.VERSION.SDK_INT >= 16 && (ContextCompat.checkSelfPermission(TabImportActivity.this,Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED)) {
					Log.d("CIGA TEST", "Allow:" + ContextCompat.checkSelfPermission(TabImportActivity.this,Manifest.permission.READ_EXTERNAL_STORAGE));
					Intent intent = new Intent(TabImportActivity.this, AccessAllowResultActivity.class);
					startActivityForResult(intent, ALLOW_RESULT_REQUEST);
				} else {
					Log.d("CIGA TEST", "Allow OK");
					new ImportDatabaseCSVTask().execute();
				}
			}});
	     
	     Button btnCancel = (Button) findViewById(R.id.import_btnCancel);
	     btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}});
	     
	     // Sets the screen name that the app-view hit sent in onStart reports.
	     BaseApp.getGaTracker().set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);
	 }
	 
	 private DialogInterface.OnClickListener dialogImportFailOkClickListener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		};

	 /**
	  * showDialog calls this the first time an id is requested. The failure dialog inserts
	  * errorMsg into the fail text, and both its OK button and cancelling it finish the activity.
	  * Any other id gets a plain dialog from the builder.
	  */
	 @Override
	 protected Dialog onCreateDialog(int id) {		
	      AlertDialog.Builder builder = new AlertDialog.Builder(this);   	 
	      Dialog dialogDetails = null;
		
	      switch(id) {
		      case IMPORTFAIL_DIALOG:  
				LayoutInflater inflater = getLayoutInflater();
				
				View titleView = inflater.inflate(R.layout.dialog_failimport_header, null);
				 
				View dialogView = inflater.inflate(R.layout.dialog_content, null); 
				 
	  	        // add view to builder
	            TextView tv = (TextView)dialogView.findViewById(R.id.textView1);
	            String failOps = getResources().getString(R.string.ei_failimport_dialog_txt);
	            tv.setText(String.format(failOps, errorMsg));	            
	            builder.setView(dialogView);  
	            
                // add title view to builder
	            builder.setCustomTitle(titleView);
	            builder.setPositiveButton(android.R.string.ok, dialogImportFailOkClickListener);	            
	            
	            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                public void onCancel(DialogInterface dialog) {
	                	finish();
	                }
	            });
	             
	            dialogDetails = builder.create();
	            break;
		      default:
		    	  dialogDetails = builder.create(); 
		  }
	 
	      return dialogDetails;
	 }

	@Override
	public void onStart() {
	     super.onStart();
	     BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}



}
