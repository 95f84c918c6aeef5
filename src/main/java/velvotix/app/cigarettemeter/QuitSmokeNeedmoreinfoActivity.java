/*
 * Lets the user confirm a cigarettes-per-day count and a quit date, then switches the app to
 * no-smoke mode. Starting values come from intent extras, or from the saved state after
 * recreation. The date button opens DatetimeActivity, and onActivityResult writes the picked date
 * back to both the button and nsDate. On OK the typed count is validated, per-day m, n and t are
 * computed, and everything is stored through setNosmokeData. The startWeekday value picks one of
 * the two date formats wherever dates are shown or parsed.
 */
package velvotix.app.cigarettemeter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;

public class QuitSmokeNeedmoreinfoActivity extends BaseActivity
{
	private static final String GA_SCREEN_LABEL = "QUIT SMOKE NMI SCREEN";

    /**
     * Counts taken from the caller. When cigaPerDay, mPerDay and nPerDay are all nonzero, the OK
     * handler scales m, n and t from them instead of using base cigarette data.
     */
    private float cigaPerDay = 0;
    private float mPerDay = 0;
    private float nPerDay = 0;
    private float tPerDay = 0;
    /**
     * Count parsed from cigaInput when OK is pressed. It is 0 when the text isn't a number, which
     * then fails validation.
     */
    private float finalCigaPerDay;
    private TextView cigaInput;
    private Button btnDate;
    /**
     * Quit date already formatted for display. It stays null until onCreate fills it from saved
     * state, the last smoke date or the current time.
     */
    private String nsDate = null;
    /**
     * Zero selects the USA date format; any other value selects the regular one.
     */
    private int startWeekday = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 6 matches the startActivityForResult call from the date button; other
		// results are ignored.
		if ( requestCode == 6 ){
			if ( resultCode == RESULT_OK ){
				final String date = data.getStringExtra("result");
				if ( date != null ){
					// The picked date is formatted with the same format the button uses, so the OK
					// handler can parse the button text back to SQL form.
					nsDate = getDatetimeInFormat(date,( startWeekday == 0 ? getResources().getString(R.string.datetimeFormatUSA) : getResources().getString(R.string.datetimeFormat) ));
					btnDate.setText(nsDate);
					// GOOGLE ANALYTICS | Переход в NS режим c заменой даты начала курения
					sendGAEvent(GA_SCREEN_LABEL, "No Smoke Event", "To NS Mode With Change Date", nsDate, 1L);
				}
				else{
					// A missing result is only reported to analytics, and the button keeps its
					// previous date.
					sendGASimpleExeption("QuitSmokeNeedmoreinfoActivity:onActivityResult. date == null",true);
				}
			}
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_quitsmoke_needmoreinfo);

		startWeekday = getStartWeekDay();

		final Intent intent = getIntent();
		// Saved state takes priority over intent extras, so after a rotation the chosen date is
		// kept instead of being recomputed.
		if ( savedInstanceState != null ){
			cigaPerDay = savedInstanceState.getFloat("cigaPerDay");
			mPerDay = savedInstanceState.getFloat("mPerDay");
			nPerDay = savedInstanceState.getFloat("nPerDay");
			tPerDay = savedInstanceState.getFloat("tPerDay");
			nsDate = savedInstanceState.getString("nsDate");			
		}
		else{
			cigaPerDay = intent.getFloatExtra("cigaPerDay", 0);
			mPerDay = intent.getFloatExtra("mPerDay", 0);
			nPerDay = intent.getFloatExtra("nPerDay", 0);
			tPerDay = intent.getFloatExtra("tPerDay", 0);
		}

		cigaInput = (TextView)findViewById(R.id.quitSmokeNeedMoreInfoNumber);
		// Выводная информация о сигах/день
		if ( cigaPerDay >= 1){
			float result = round(cigaPerDay,1);
			String resultString = ( result == (int)result ? Integer.toString((int)result) : Float.toString(result) );
			cigaInput.setText(resultString);			
		}

		btnDate = (Button)findViewById(R.id.quitSmokeNeedMoreInfoBtnDate);

		final String datetimeFormat; 		
		// Определяем дату
		if ( startWeekday == 0 ){
			datetimeFormat = getResources().getString(R.string.datetimeFormatUSA);
		}
		else{
			datetimeFormat = getResources().getString(R.string.datetimeFormat);
		}

		final String lastSmokeDatetime = getLastSmokeDate();
		String currDatetime;
		// Default date is the last recorded smoke date when one exists, otherwise the current
		// time.
		if ( nsDate == null  ){
			if (  lastSmokeDatetime != null ){
				currDatetime = getDatetimeInFormat(lastSmokeDatetime, datetimeFormat);
			}
			else{
				currDatetime = getDatetimeInFormat(getCurrentDatetime(), datetimeFormat);
			}
			nsDate = currDatetime;
		}
		else{
			currDatetime = nsDate;
		}
		// Конец определения даты

		btnDate.setText(currDatetime);
		btnDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(QuitSmokeNeedmoreinfoActivity.this,DatetimeActivity.class);
				// Получение даты в массиве
				final int[] datetimeInArray = getDatetimeFromStringToArrayInt(getDatetimeInSQLFormat(btnDate.getText().toString(),datetimeFormat));
				intent.putExtra("in_date", datetimeInArray);
				intent.putExtra("limit_flag", 2);
				startActivityForResult(intent,6);

			}
		});		


		final Button btnOk = (Button)findViewById(R.id.quitSmokeNeedMoreInfoBtnOk);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try{
					finalCigaPerDay = Float.parseFloat(cigaInput.getText().toString());				
				}
				catch(NumberFormatException ex){
					finalCigaPerDay = 0;					
				}

				// The accepted range is above 0 up to 99. Anything else, including unparsable
				// text, keeps the screen open and moves focus back to the input.
				if ( finalCigaPerDay <= 0 || finalCigaPerDay > 99 ){
					cigaInput.requestFocus();
				}
				else{					
					float m,n,t;
					m = n = t = 0;

					// Расчет исходя из предыдущих данных
					if ( cigaPerDay != 0 && mPerDay != 0 && nPerDay != 0 ){
						try{
							m = mPerDay / cigaPerDay * finalCigaPerDay;
							n = nPerDay / cigaPerDay * finalCigaPerDay;
							t = tPerDay / cigaPerDay * finalCigaPerDay;
						}
						catch(ArithmeticException e){
							sendGASimpleExeption("QuitSmokeNeedmoreinfoActivity:btnQSComplete. ArithmeticException:"+e,false);
							final String msgText = getResources().getString(R.string.quitSmokeMsgFail);
							Toast.makeText(QuitSmokeNeedmoreinfoActivity.this, msgText, Toast.LENGTH_SHORT).show();
							setResult(RESULT_CANCELED);
							finish();							
						}
					}
					// Расчет исходя из средних данных
					else{
						// Without earlier values, figures come from the base cigarette's info
						// array. With entry 2 at 20, entry 3 at 5 and a count of 10, packShare is
						// 0.05 and m is 0.05 * 5 * 10 = 2.5; n and t are entries 0 and 1 times the
						// count.
						final String name = getBaseCiga();
						final float[] cigaInfo = getCigaInfoInFloat(name);
						float packShare = 1 / cigaInfo[2];
						m = packShare * cigaInfo[3] * finalCigaPerDay;
						n = cigaInfo[0] * finalCigaPerDay;
						t = cigaInfo[1] * finalCigaPerDay; 
					}

					// The date is read from the button text rather than nsDate, then converted to
					// SQL format using the matching display format.
					final String date;
					if ( startWeekday == 0 ){
						date = getDatetimeInSQLFormat(btnDate.getText().toString(),getResources().getString(R.string.datetimeFormatUSA));
					}
					else{
						date = getDatetimeInSQLFormat(btnDate.getText().toString(),getResources().getString(R.string.datetimeFormat));
					}

					if ( setNosmokeData(finalCigaPerDay,m, n, t, date) ){
						// Сообщение о том, что переход в режим Здоровья прошел успешно
						final String msgText = getResources().getString(R.string.quitSmokeMsgSuccess);
						Toast.makeText(QuitSmokeNeedmoreinfoActivity.this, msgText, Toast.LENGTH_SHORT).show();
						// GOOGLE ANALYTICS | Переход в NS режим с MANUAL расчетом
						sendGAEvent(GA_SCREEN_LABEL, "No Smoke Event", "To Life Mode MANUAL", null, 1L);
						// This static flag is set only after the data was stored successfully.
						noSmokeModeStatic = true;
					}
					else{
						// Сообщение о том, что переход в режим Здоровья прошел НЕуспешно
						final String msgText = getResources().getString(R.string.quitSmokeMsgFail);
						Toast.makeText(QuitSmokeNeedmoreinfoActivity.this, msgText, Toast.LENGTH_SHORT).show();
						sendGASimpleExeption("QuitSmokeNeedmoreinfoActivity. Не удалось перейти в режим Здоровье", true);
					}
					setResult(RESULT_OK);
					MainActivity.needGoToNS = true;
					finish();
				}
			}
		});

		final Button btnCancel = (Button)findViewById(R.id.quitSmokeNeedMoreInfoBtnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Устанавливаем label для GoogleAnalytics
		BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
	}

	@Override
	protected void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only the caller's counts and nsDate are kept; the typed count is not among these keys.
		savedInstanceState.putFloat("cigaPerDay", cigaPerDay);
		savedInstanceState.putFloat("mPerDay", mPerDay);
		savedInstanceState.putFloat("nPerDay", nPerDay);
		savedInstanceState.putFloat("tPerDay", tPerDay);
		savedInstanceState.putString("nsDate", nsDate);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Отправляем просмотр экрана в GoogleAnalytics
		BaseApp.getGaTracker().send(MapBuilder.createAppView()
				.build());

	}	

}
