/*
 * Shows the no-smoking checkpoint that was reached and lets the user step back through earlier
 * checkpoints and forward again up to it. currCheckPoint is the reached point and
 * displayCheckPoint the one on screen; both, with checkPointTime, come from the intent or the
 * saved state. onCreate computes nextTime once and the navigation listeners reuse it. For point 0
 * only a start message is filled in. For later points the time message is set, showContent swaps
 * the start layout for the main one, and the point is marked as shown.
 */
package velvotix.app.cigarettemeter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class QuitSmokeCheckpointActivity extends BaseActivity {
	
	private static final String GA_SCREEN_LABEL = "NOSMOKE CHECKPOINT SCREEN";
	
	/**
	 * Checkpoint reached; it caps forward stepping and decides between the numbered and the final
	 * title.
	 */
	private int currCheckPoint;
	/**
	 * Checkpoint on screen; -1 during onCreate means none chosen yet and is replaced by
	 * currCheckPoint.
	 */
	private int displayCheckPoint;
	/**
	 * Passed with currCheckPoint to getNoSmokeNextCPTime; a negative result there marks the last
	 * point.
	 */
	private int checkPointTime;
	
	private Button btnQuitSmokeCPPrev;
	private Button btnQuitSmokeCPNext;
	
	
    /* *****************************************************************************
     * ***    вспомагательные методы      ***
     * *******************************************************************************/
	private void showContent(int checkPoint, int time) {
		// согласно контрольной точки подставляем информацию
		TextView txtMsg = (TextView) findViewById(R.id.txtQuitSmokeCPLbl);
		
		// если не последняя точка или точка не финал, то согласно ней ставим заголовок
		if(time >= 0 || checkPoint < currCheckPoint) {
			String lbl = String.format(getResources().getString(R.string.txtQuitSmokeCPLbl), checkPoint);
			txtMsg.setText(lbl);
		}
		else {
			String lbl = getResources().getString(R.string.txtQuitSmokeCPLblFinal);
			txtMsg.setText(lbl);
		}
		
		// подставляем текст согласно контрольной точке
		txtMsg = (TextView) findViewById(R.id.txtQuitSmokeCPDescript);
		// Each text array is indexed by checkPoint, so it needs an entry for every point that can
		// be shown.
		txtMsg.setText(getResources().getStringArray(R.array.checkpointDescriptsArray)[checkPoint]);
		
		// формируем первый блок текста точки
		txtMsg = (TextView) findViewById(R.id.txtQuitSmokeCPText1);
		txtMsg.setText(getResources().getStringArray(R.array.checkpointText1Array)[checkPoint]);
		
		RelativeLayout layMoreTexts = (RelativeLayout) findViewById(R.id.layQuitSmokeMoreTexts);
		TextView lblText = (TextView) findViewById(R.id.txtQuitSmokeCPText1Lbl);
		
		// если контрольная точка больше 14, то убираем отображение дополнительных блоков
		if(checkPoint > 14) {
			layMoreTexts.setVisibility(View.GONE);
			lblText.setVisibility(View.GONE);
		}
		else {
			layMoreTexts.setVisibility(View.VISIBLE);
			lblText.setVisibility(View.VISIBLE);
			
			txtMsg = (TextView) findViewById(R.id.txtQuitSmokeCPText2);
			txtMsg.setText(getResources().getStringArray(R.array.checkpointText2Array)[checkPoint]);
			
			txtMsg = (TextView) findViewById(R.id.txtQuitSmokeCPText3);
			txtMsg.setText(getResources().getStringArray(R.array.checkpointText3Array)[checkPoint]);
		}
		
		
		// скрываем стартовые индикаторы onCreate()
		RelativeLayout layStartTexts = (RelativeLayout) findViewById(R.id.layQuitSmokeStartTexts);
		// Hiding the start layout here is what moves a non-start point from the start view to the
		// main view.
		layStartTexts.setVisibility(View.GONE);
		
		// показываем основные индикаторы
		RelativeLayout layMainTexts = (RelativeLayout) findViewById(R.id.layQuitSmokeMainTexts);
		layMainTexts.setVisibility(View.VISIBLE);
		
		

		// прижимаем блок кнопки к низу экрана
		RelativeLayout.LayoutParams lParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// получаем вид кнопки
		LinearLayout lay = (LinearLayout) findViewById(R.id.layQuitSmokeCPBtnOk);
		
		// Anchor 0 leaves the button with no ABOVE rule and ALIGN_PARENT_BOTTOM pins it to the
		// bottom; the scroll view is then placed between the title and the button.
		lParam.addRule(RelativeLayout.ABOVE, 0);
		lParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lay.setLayoutParams(lParam);
		
		
		
		RelativeLayout.LayoutParams lParamScroll = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lParamScroll.addRule(RelativeLayout.ABOVE, R.id.layQuitSmokeCPBtnOk);
		lParamScroll.addRule(RelativeLayout.BELOW, R.id.txtQuitSmokeCPLbl);
		
		// получаем вид скрола
		ScrollView scroll = (ScrollView) findViewById(R.id.scrollQuitSmokeTexts);
		scroll.setLayoutParams(lParamScroll);
		
		

		// Prev hides at point 1 or lower, matching its listener's guard, so stepping back never
		// reaches point 0; Next hides once the shown point reaches currCheckPoint. E.g. reached 5,
		// shown 1: Prev hidden, Next visible.
		if(displayCheckPoint <= 1) { btnQuitSmokeCPPrev.setVisibility(View.GONE); }
		else { btnQuitSmokeCPPrev.setVisibility(View.VISIBLE); }
		// если просматривается текущая точка, то скрываем кнопку перехода вперед
		if(displayCheckPoint >= currCheckPoint) { btnQuitSmokeCPNext.setVisibility(View.GONE); }
		else { btnQuitSmokeCPNext.setVisibility(View.VISIBLE); }
	}
	
	
    /* *****************************************************************************
     * ***    ... (методы активити) ***
     * *******************************************************************************/
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_quitsmoke_checkpoint);

        
        Intent intent = getIntent();
        
        if(savedInstanceState != null) {
        	// Saved state takes priority over the intent; 0 and -1 are used only when a key is
        	// missing.
        	currCheckPoint = savedInstanceState.getInt("checkPoint", 0);
        	displayCheckPoint = savedInstanceState.getInt("displayCheckPoint", -1);
        	checkPointTime = savedInstanceState.getInt("checkPointTime", 0);
        }
        else {
        	currCheckPoint = intent.getIntExtra("checkPoint", 0);
        	checkPointTime = intent.getIntExtra("checkPointTime", 0);
        	displayCheckPoint = -1;
        }
        
        // -1 means no point chosen, so a fresh opening shows the reached point.
        if(displayCheckPoint < 0) {
        	displayCheckPoint = currCheckPoint;
        }
        
        // определяем время следующей точки с прошлой
        final int nextTime = getNoSmokeNextCPTime(currCheckPoint, checkPointTime);
        String timeStr = "";
        // A negative nextTime leaves timeStr empty; that is the last-point case.
        if(nextTime >= 0) {
        	timeStr = formatedTimeLong(formatedTimeLong(nextTime));
        }
        
        
        // обрабатываем нажатие на кнопку 'Предыдущий пункт'
        btnQuitSmokeCPPrev = (Button) findViewById(R.id.quitSmokeCPBtnPrev);
        btnQuitSmokeCPPrev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Repeats the Prev visibility rule so a press cannot go below point 1.
				if(displayCheckPoint > 1) {
					displayCheckPoint--;
					showContent(displayCheckPoint, nextTime);
				}
			}
		});
        
        
        // обрабатываем нажатие на кнопку 'Следующий пункт'
        btnQuitSmokeCPNext = (Button) findViewById(R.id.quitSmokeCPBtnNext);
        btnQuitSmokeCPNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Caps stepping at 26 regardless of currCheckPoint, though Next is already hidden
				// once the shown point reaches it.
				if(displayCheckPoint < 26) {
					displayCheckPoint++;
					showContent(displayCheckPoint, nextTime);
				}
			}
		});
        
        
        //////////////////////////////////////////////////
        // для стартовой точки
        if(currCheckPoint == 0) {
        	TextView txtMsg = (TextView) findViewById(R.id.txtQuitSmokeStartPoint);
        	String msg = String.format(getResources().getString(R.string.txtQuitSmokeStartPoint), timeStr);
        	txtMsg.setText(msg);
        }
        // для последующих точек
        else {
        	TextView txtMsg = (TextView) findViewById(R.id.txtQuitSmokeCPoint);
        	// если не последняя точка
        	if(nextTime >= 0) {
        		String msg = String.format(getResources().getString(R.string.txtQuitSmokeCPoint), timeStr);
        		txtMsg.setText(msg);
        	}
        	// если последняя точка, то скрываем текст с временем
        	else {
        		// On the last point the time message is hidden rather than formatted with an empty
        		// string.
        		txtMsg.setVisibility(View.GONE);
        	}
        	
        	
        	showContent(displayCheckPoint, nextTime);
        }
        
        
        // обрабатываем нажатие на кнопку ОК
        Button btnOk = (Button) findViewById(R.id.quitSmokeCPBtnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        
        // если не стартовая точка, то отмечаем её показ
        if(currCheckPoint > 0) {
        	// Point 0 is not recorded; every other opening, including one after recreation, calls
        	// setCheckPointShowing again.
        	setCheckPointShowing(currCheckPoint);
        }
        //////////////////////////////////////////////////
        
        
		BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
		// The event label is the reached point, not the one shown.
		sendGAEvent(GA_SCREEN_LABEL, "No Smoke Checkpoint", "Open Checkpoint", Integer.toString(currCheckPoint), 1L);
    }
	
	
    @Override
    protected void onSaveInstanceState(Bundle out) {
    	super.onSaveInstanceState(out);
    	out.putInt("checkPoint", currCheckPoint);
    	out.putInt("displayCheckPoint", displayCheckPoint);
    	out.putInt("checkPointTime", checkPointTime);
    }
	
	
    @Override
    public void onStart() {
    	super.onStart();
    	
    	Tracker tracker = BaseApp.getGaTracker();
        // Sent on each onStart, carrying the screen label set in onCreate.
        tracker.send(MapBuilder
            .createAppView()
            .build()
        );
    }
}
