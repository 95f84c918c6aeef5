/*
 * Confirmation screen for quitting smoking. OK reads current figures, passes four of them to
 * QuitSmokeNeedmoreinfoActivity and waits for its result, then forwards that result to its own
 * caller before finishing. Cancel finishes at once with RESULT_CANCELED.
 */
package velvotix.app.cigarettemeter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class QuitSmokeActivity extends BaseActivity {
	
	private static final String GA_SCREEN_LABEL = "QUIT SMOKE SCREEN";
	
    /* *****************************************************************************
     * ***    обработчики     ***
     * *******************************************************************************/
	private void quitSmokeComplete() {
		// получаем данные из Бд
		float[] currData = getDataForNosmokeMode();

		Intent intent = new Intent(QuitSmokeActivity.this, QuitSmokeNeedmoreinfoActivity.class);
		
		// Only indexes 0, 2, 3 and 4 are sent, as float extras, so the returned array needs at
		// least five elements.
		intent.putExtra("cigaPerDay", currData[0]);
		intent.putExtra("mPerDay", currData[2]);
		intent.putExtra("nPerDay", currData[3]);
		intent.putExtra("tPerDay", currData[4]);
		
		// запускаем активити уточнения данных и ждем результат
		startActivityForResult(intent, 5);
	}
	
	
    /* *****************************************************************************
     * ***    ... (методы активити) ***
     * *******************************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 5:
				// Any result but RESULT_OK is passed up as RESULT_CANCELED, and the screen
				// finishes in both cases.
				if(resultCode == RESULT_OK) {
					setResult(RESULT_OK);
				}
				else {
					setResult(RESULT_CANCELED);
				}
				finish();
				break;
		}
	}
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView; Android throws if a window feature is requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_quitsmoke);
        
        // обработчик на кнопку подтверждения отказа от курения
        Button btnOk = (Button) findViewById(R.id.quitSmokeBtnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quitSmokeComplete();
			}
		});
        
        
     // обработчик на кнопку закрытия активити с признаком об отмене
        Button btnCancel = (Button) findViewById(R.id.quitSmokeBtnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
        

		BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
    }
	
	
    @Override
    public void onStart() {
    	super.onStart();
    	
    	Tracker tracker = BaseApp.getGaTracker();
        tracker.send(MapBuilder
            .createAppView()
            .build()
        );
    }
}
