package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

// Форма добавления/изменения курения
@SuppressLint("NewApi")
public class AddOneSmokeActivity extends BaseActivity {

    // label (заголовок) для отслеживания экрана Добавить 1 курение в GA
    private static final String GA_SCREEN_LABEL = "ADD ONE SMOKE SCREEN";

    private Spinner spnCiga;
    private DatePicker dtpDate;
    private TimePicker tpkTime;

    // данные о дате
    private int[] inDate;
    // данные о времени
    private int[] inTime;

    private ArrayAdapter<String> cigaAdapter;
    private ArrayList<String> cigarette;

    /**
     * Zero or a negative value means a new record. Any positive value switches both the screen
     * texts and setSmokes into edit mode.
     */
    private int inId; // код курения, передается если идет редактирование записи курения
    private String inCiga; // название сигареты

    // добавление/изменение курения
    private void setSmokes() {
        String outCiga; // данные о сигарете
        String outDate; // данные о дате
        String outTime; // данные о времени

        // определяем сигарету
        outCiga = spnCiga.getSelectedItem().toString();

        // определяем дату
        int year = dtpDate.getYear();
        int month = dtpDate.getMonth() + 1; // DatePicker возвращает месяц начиная с 0
        int day = dtpDate.getDayOfMonth();
        outDate = year + "-" + getStringDateFromInteger(month) + "-" + getStringDateFromInteger(day);

        // определяем время
        outTime = getStringDateFromInteger(tpkTime.getCurrentHour()) + ":" + getStringDateFromInteger(tpkTime.getCurrentMinute()) + ":00";

        // Seconds are always "00", so a stored time is precise only to the minute. Date and time
        // reach the database joined by a single space.
        if (inId > 0) {

            // если передан код редактируемой записи, выдаем сообщение об изменении или ошибке
            boolean editSuccess = editSmokeItem(inId, outCiga, outDate + " " + outTime);

            if (editSuccess) {
                Toast.makeText(this, getResources().getString(R.string.addSmokeOneEdit_successMsg), Toast.LENGTH_SHORT).show();

                // отправляем в Google Analytics информацию об изменении Курения
                sendGAEvent(GA_SCREEN_LABEL, "Edit Smoke Item", "Edit", null, 1L);

            } else {
                // сигарету НЕ удалось изменить
                Toast.makeText(this, getResources().getString(R.string.addSmokeOneEdit_failMsg), Toast.LENGTH_SHORT).show();
                String errorDescript = "AddOneSmokeActivity:setSmokes(). Выкуренную сигарету не удалось изменить";
                sendGASimpleExeption(errorDescript, false);
            }

        } else {

            // записываем в БД.
            // Так как на экране только две кнопки, "определить курение" и "выход", то это единственное условие, которое проверяем на добавление курения
            // (т.к. при переходе на форму редактировании отдельной записи ей передается код записи)
            boolean recordSuccess = setSmokeRecord(outCiga, outDate + " " + outTime);

            if (recordSuccess) {

                // сигарету удалось записать
                Toast.makeText(this, getResources().getString(R.string.addSmokeOne_successMsg), Toast.LENGTH_SHORT).show();

                // отправляем в Google Analytics информацию о новой Сигарете, с записью названия сигареты
                sendGAEvent(GA_SCREEN_LABEL, "Check Smoke", "Add One Smoke Screen", outCiga, 1L);

            } else {
                // сигарету НЕ удалось записать
                Toast.makeText(this, getResources().getString(R.string.addSmokeOne_failMsg), Toast.LENGTH_SHORT).show();
                String errorDescript = "AddOneSmokeActivity:setSmokes(). Выкуренную сигарету не удалось добавить";
                sendGASimpleExeption(errorDescript, false);
            }
        }

        // возвращаем в приложение результат RESULT_OK
        setResult(Activity.RESULT_OK);
        // RESULT_OK is returned even when saving failed. A failure is only shown as a toast and
        // reported to analytics, so the caller cannot tell the outcomes apart by result code.
        finish();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //не показывать заголовок экрана
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature must run before setContentView, otherwise Android throws when
        // adding the feature.
        setContentView(R.layout.activity_addonesmoke);

        // получаем переданные данные
        Intent intent = getIntent();

        // если activity была убита в результате изменения конфигурации
        if (savedInstanceState != null) {

            // Saved state takes priority over the intent, so edit mode and the passed values
            // survive recreation. The keys must match those written in onSaveInstanceState.
            inDate = savedInstanceState.getIntArray("in_date");
            inTime = savedInstanceState.getIntArray("in_time");
            inId = savedInstanceState.getInt("in_id", 0);
            inCiga = savedInstanceState.getString("in_ciga");

        } else {

            // если activity не была убита (savedInstanceState == null)

            inDate = intent.getIntArrayExtra("in_date");
            inTime = intent.getIntArrayExtra("in_time");
            // The default 0 means add mode when the caller passes no record code.
            inId = intent.getIntExtra("in_id", 0);
            inCiga = intent.getStringExtra("in_ciga");

        }

        // если передовался код существующей записи о курении
        // то заменяем текст описания экрана с "добавить курение" на "отредактировать курение"
        if (inId > 0) {

            TextView txtCigaLabel = (TextView) findViewById(R.id.txtCustomSmoke_label);
            TextView txtCigaDescript = (TextView) findViewById(R.id.txtCustomSmoke_descript);

            txtCigaLabel.setText(R.string.addOneSmokeEdit_label);
            txtCigaDescript.setText(R.string.addOneSmokeEdit_descript);
        }

        // Ссылки на элементы формы
        dtpDate = (DatePicker) findViewById(R.id.datePicker1);
        tpkTime = (TimePicker) findViewById(R.id.timePicker1);

        // Получение списка сигарет
        cigarette = getUserCigaList();

        // ArrayAdapter. Вспомогательный класс, который связывает источник и визуальный список
        cigaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cigarette);
        cigaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // связываем адаптер со списком сигарет на освновной форме
        spnCiga = (Spinner) findViewById(R.id.spnCigaList);
        spnCiga.setAdapter(cigaAdapter);

        // выбираем сигарету по-умолчанию
        String mainCiga = getTempCiga();
        // ArrayAdapter.getPosition returns -1 when the stored default cigarette is not in the
        // user's list.
        int pos = cigaAdapter.getPosition(mainCiga);

        // Проверяем, есть ли переданая сигарета, если да, то выбираем ее, если нет, то ту, что по умолчанию
        if (inCiga != null) {
            int transCiga = cigaAdapter.getPosition(inCiga);
            // A passed cigarette that is no longer in the list falls back to the default
            // selection.
            if (transCiga >= 0) {
                spnCiga.setSelection(transCiga);
            } else spnCiga.setSelection(pos);
        } else {
            spnCiga.setSelection(pos);
        }

        // устанавливаем минимальную и максимальную дату из поля "Дата и время регистрации приложения"
        // setMinDate может выбросить IllegalStateException, поэтому обрабатываем его
        // только для API 11 и выше
        if (BaseApp.API_LEVEL >= 11) {
            // If either limit call throws, the remaining limit is skipped and the picker keeps its
            // own bounds.
            try {
                // дату и время регистрации приложения в БД
                long regDtTm = getAppRegTimestamp();
                // текущее время для ограничения выборки "до сегодня"
                long nowTimestamp = System.currentTimeMillis();

                // 86400000 ms is 24 hours. Within the first day after registration the lower bound
                // moves one extra day back. For example, registering 5 hours ago gives a minimum
                // 29 hours ago. After that day, the registration moment is the earliest selectable
                // date.
                if ((nowTimestamp - regDtTm) <= 86400000) {
                    // если текущий день - день регистрации (день регистрации меньше 24 часов назад), то начало отсчета - день назад от регистрации (86400000)
                    dtpDate.setMinDate(regDtTm - 86400000);

                } else {
                    // если текущий день больше дня регистрации (день регистрации дольше 24 часов назад), то начало отсчета - день регистрации
                    dtpDate.setMinDate(regDtTm);
                }

                // Only the date is capped at now. A later hour on the current day can still be
                // chosen in the time picker.
                dtpDate.setMaxDate(nowTimestamp);

            } catch (IllegalStateException e) {
                Log.d("CIGA TEST", "AddOneSmokeActivity IllegalStateException:" + e);
            }
        }

        // проверяем первый день недели, если он равен 1, то переключаем формат времени на 24 часа
        int startWeekDay = getStartWeekDay();
        // The 24-hour view follows the app's first-day-of-week setting value 1, not the system
        // clock format.
        if (startWeekDay == 1) {

            // устанавливаем 24-часовой режим
            tpkTime.setIs24HourView(true);

        }

        // задаем переданную дату
        if (inDate != null) {

            try {
                // inDate holds year, month from 1 to 12, and day. The month is shifted back to
                // DatePicker's zero-based value. A short array or an invalid date ends in the
                // catch and leaves the picker's default date.
                dtpDate.updateDate(inDate[0], inDate[1] - 1, inDate[2]);

            } catch (Exception ex) {
                String errorDescript = "AddOneSmokeActivity. dtpDate.updateDate. Exception:" + ex;
                sendGASimpleExeption(errorDescript, false); // только отчитываемся в GA, дату устанавливаем по умолчанию
            }
        }

        // задаем переданное время
        if (inTime != null) {

            try {
                // inTime holds hour from 0 to 23 and minute. Any further elements are not read.
                tpkTime.setCurrentHour(inTime[0]);
                tpkTime.setCurrentMinute(inTime[1]);
            } catch (Exception ex) {
                String errorDescript = "AddOneSmokeActivity. tpkTime.setCurrentHour/Minute. Exception:" + ex;
                sendGASimpleExeption(errorDescript, false); // только отчитываемся в GA, время устанавливаем по умолчанию
            }

        } else {
            // если время не передали, то устанавливаем текущий час
            try {
                Date d = new Date();
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTime(d);

                // Only the current hour is set. The minute stays at the picker's own default.
                tpkTime.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            } catch (Exception ignored) {
            }
        }

        // Кнопки Завершить
        Button btnOkCiga = (Button) findViewById(R.id.btnCustomSmokeComplete);
        // One attempt to save always closes the screen, whatever the result.
        btnOkCiga.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {

                // добавление/изменение курения
                setSmokes();
            }
        });

        // Кнопки Отмена
        Button btnCancelCiga = (Button) findViewById(R.id.btnCustomSmokeCancel);
        btnCancelCiga.setOnClickListener(new Button.OnClickListener() {

            public void onClick(View v) {
                // возвращаем в приложение
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // настраиваем GA
        Tracker gaTracker = BaseApp.getGaTracker();
        // The screen name is set on the shared tracker here so that the app-view hit sent in
        // onStart, which runs after onCreate, is attributed to this screen.
        gaTracker.set(Fields.SCREEN_NAME, GA_SCREEN_LABEL);

    }

    // "сохранить экран" при смене ориентации экрана
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the values passed in are kept, not the current spinner or picker choices. The keys
        // must match the reads in onCreate.
        savedInstanceState.putIntArray("in_date", inDate);
        savedInstanceState.putIntArray("in_time", inTime);
        savedInstanceState.putInt("in_id", inId);
        savedInstanceState.putString("in_ciga", inCiga);
    }

    // отправляем информацию об экране в GA
    @Override
    public void onStart() {
        super.onStart();

        // отслеживаем открытие экрана Добавить 1 курение в GA
        BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
    }

}
