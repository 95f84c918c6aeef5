/*
 * Exports the recorded statistics to a CSV file on external storage and hands the file to a share
 * chooser. Pressing OK checks the read-storage permission on API 16 and up. If the permission is
 * missing, AccessAllowResultActivity is started, and onActivityResult either runs the export or
 * shows an alert that closes the screen. ExportDatabaseCSVTask writes the file on a worker thread
 * and sets the shared file and emptyData fields. Its onPostExecute reports the outcome with a
 * toast and an analytics event, then closes the activity.
 */
package velvotix.app.cigarettemeter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.google.analytics.tracking.android.MapBuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class TabExportActivity extends BaseActivity {

	private static final String GA_SCREEN_LABEL = "EXPORT SCREEN";
	/**
	 * Request code that links the permission screen to onActivityResult.
	 */
	private static final int ALLOW_RESULT_REQUEST = 17; 
	private static final String OUTPUT_FILE_NAME = "cigarette_analytics_stats.csv";
	private static final String EXTRA_SUBJECT_TEXT = "Cigarette Analytics Stats"; 
	/**
	 * Set by the export task's background step. emptyData marks that the stats list had no rows,
	 * which onPostExecute uses to choose its failure message.
	 */
	private File file = null;
	private boolean emptyData = false;


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if ( requestCode == ALLOW_RESULT_REQUEST ){
			// Any result other than RESULT_OK, including leaving the permission screen with back,
			// shows the alert instead of exporting.
			if ( resultCode != RESULT_OK ){
				showAlert();
			}
			else{
				Log.d("CIGA TEST","Start execute!");
				new ExportDatabaseCSVTask().execute();
			}
		}
	}	

	@Override
	public void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_tab_export);

		final Button btnBack = (Button)findViewById(R.id.export_btnOk);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Below API 16 the check is skipped and the export runs directly.
				if (  Build.VERSION.SDK_INT >= 16 && ContextCompat.checkSelfPermission(TabExportActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ){
					Log.d("CIGA TEST","Allow:"+ContextCompat.checkSelfPermission(TabExportActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE));
					Intent intent = new Intent(TabExportActivity.this,AccessAllowResultActivity.class);
					startActivityForResult(intent, ALLOW_RESULT_REQUEST);
				}
				else{
					Log.d("CIGA TEST","Allow OK");
					new ExportDatabaseCSVTask().execute();
				}
			}
		});

		final Button btnCancel = (Button)findViewById(R.id.export_btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				finish();
			}
		});

		// Устанавливаем label для GoogleAnalytics
		BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Отправляем просмотр экрана в GoogleAnalytics
		BaseApp.getGaTracker().send(MapBuilder.createAppView()
				.build());

	}

	/**
	 * The alert's only button cancels and closes the activity, so a refused permission ends the
	 * export screen.
	 */
	private void showAlert(){
		AlertDialog.Builder builder;
		// On API 21 and up the Material alert theme is used.
		if (Build.VERSION.SDK_INT >= 21)
			builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
		else
			builder = new AlertDialog.Builder(this);
		builder.setTitle("No permission")
		.setMessage("You need to allow Cigarette Analytics to read device storage to import/export the statistic!")
		.setNegativeButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d("CIGA TEST","NegativeButton onClick");
				setResult(RESULT_CANCELED);
				finish();
			}
		}).setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}	

	/**
	 * Runs the export. The progress dialog is shown before the background step and dismissed after
	 * it, and the activity finishes whatever the outcome.
	 */
	private class ExportDatabaseCSVTask extends AsyncTask<String, Void, Boolean> {
		private final ProgressDialog dialog = new ProgressDialog(TabExportActivity.this);
		// can use UI thread here
		@Override
		protected void onPreExecute() {
			final String progressText = getResources().getString(R.string.ei_export_progress);
			this.dialog.setMessage(progressText);
			this.dialog.show();
		}

		// automatically done on worker thread (separate from UI thread)
		@Override
		protected Boolean doInBackground(final String... args) {
			// An empty child name makes this the external storage root itself; mkdirs runs only if
			// that directory is absent.
			final File dirFile = new File(Environment.getExternalStorageDirectory(), "");
			if ( !dirFile.exists() ){
				dirFile.mkdirs();
			}

			final String currDate = getCurrentDate();
			// The file name is fixed, so each export replaces the previous file. FileWriter
			// truncates it even when createNewFile finds it already exists.
			file = new File(dirFile, OUTPUT_FILE_NAME);
			Boolean success = false;
			try
			{
				file.createNewFile();
				final CSVWriter csvWrite = new CSVWriter(new FileWriter(file));
				final ArrayList<String[]> arrStrForCSV = getStatsForExport();
				// The header has eight columns taken from EIActivity, skipping COLUMN_NAME_7. Each
				// row from getStatsForExport is written as given.
				final String[] csvHeader = {EIActivity.COLUMN_NAME_1, EIActivity.COLUMN_NAME_2, EIActivity.COLUMN_NAME_3, EIActivity.COLUMN_NAME_4,
						EIActivity.COLUMN_NAME_5, EIActivity.COLUMN_NAME_6, EIActivity.COLUMN_NAME_8, EIActivity.COLUMN_NAME_9};
				csvWrite.writeNext(csvHeader);
				final int size = arrStrForCSV.size();
				if ( size > 0 ){
					for(int i=0;i<size;i++){
						csvWrite.writeNext(arrStrForCSV.get(i));
					}
					// The writer is closed before sharing so the data is flushed to the file that
					// the receiving app reads.
					csvWrite.close();

					final Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					sendIntent.putExtra(Intent.EXTRA_SUBJECT,
							EXTRA_SUBJECT_TEXT);
					// The current date fills the format placeholder in the mail body text.
					final String exportEmailBody =  String.format(getResources().getString(R.string.ei_export_mailMsg),currDate);
					sendIntent.putExtra(Intent.EXTRA_TEXT,
							exportEmailBody);
					sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					// Заголовок для окна
					final String sendFileText = getResources().getString(R.string.ei_sendfile);
					startActivity(Intent.createChooser(sendIntent, sendFileText));
					success = true;
				}
				else{
					// With no rows only the header is written, no share is offered and success
					// stays false.
					emptyData = true;
					csvWrite.close();
				}
			}
			catch (IOException e)
			{
				// Write errors are only logged. Success and emptyData both stay false, so the
				// generic failure message is shown.
				Log.d("CIGA TEST","IOException:"+e.getMessage(),e);
			}
			return success;
		}

		// can use UI thread here
		@Override
		protected void onPostExecute(final Boolean success) {
			if ( this.dialog.isShowing() ){
				this.dialog.dismiss();
			}
			
			if ( success ){
				final String msgText = getResources().getString(R.string.ei_export_succResult);
				Toast.makeText(TabExportActivity.this, msgText, Toast.LENGTH_LONG).show();
				// GOOGLE ANALYTICS | Успешный экспорт статистики
				sendGAEvent(GA_SCREEN_LABEL, "Export Stats", "Success", null, 1L);
			}
			else{
				final String msgText;
				// emptyData separates the no-statistics case from a write failure, in both the
				// toast and the analytics label.
				if ( emptyData ){
					// Сообщение при экспорте статистики, когда в приложении еще нет внесенной статистики
					msgText = getResources().getString(R.string.ei_emptyDataMsg);
					// GOOGLE ANALYTICS | Неуспешный экспорт статистики. Пустая статистика
					sendGAEvent(GA_SCREEN_LABEL, "Export Stats", "Fail", "Empty Stats", 1L);
				}
				else{
					msgText = getResources().getString(R.string.ei_export_failResult);
					// GOOGLE ANALYTICS | Неуспешный экспорт статистики. Ошибка записи файла
					sendGAEvent(GA_SCREEN_LABEL, "Export Stats", "Fail", "Error", 1L);
				}
				Toast.makeText(TabExportActivity.this, msgText, Toast.LENGTH_LONG).show();
			}
			finish();
		}

	}
}
