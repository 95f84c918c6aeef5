/*
 * Runs the settings tab where the user picks the first day of the week, the user-day unit, the
 * base currency and the cigarette brand used for calculations, and adds, edits, inspects or
 * deletes brands. The selection listeners write a change through inherited setters only when the
 * new value differs from a remembered start value, and then update that start value. Adding and
 * editing a brand are handed to CustomCigaActivity with request codes 1 and 2, and
 * onActivityResult applies their results first to storage and then to the brand adapter. While the
 * user has no brands, onCreate, the first-start dialog and finish send the user to the add screen
 * instead of showing or leaving the tab. The selected brand and the dialog flags survive
 * recreation through the saved instance state.
 */
package velvotix.app.cigarettemeter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.MapBuilder;

import java.util.ArrayList;

// вкладка Настройки
public class OptionsCigaActivity extends BaseActivity {

	/**
	 * Managed dialog ids passed to showDialog and removeDialog and matched in onCreateDialog: 3 is
	 * the first-start notice, 8 the brand info and 9 the delete confirmation.
	 */
	private static final  int FIRSTSTART_STARTSETT_DIALOG=3;
	private static final  int CIGAINFO_STARTSETT_DIALOG=8;
	private static final  int CIGADELETE_STARTSETT_DIALOG=9;

	/**
	 * Page numbers sent as the targetPage extra to HelperActivity by the two help links.
	 */
	private static final int HELP_USERDAY_PAGENUMBER=25;
	private static final int HELP_CPANEL_PAGENUMBER=10;

	// Идентификатор Google Analytics для Screen View
	private static final String GA_SCREEN_LABEL = "BASE SETTINGS TAB";	
	
	private Spinner spnWeekday;
	private Spinner spnUserDay;
	private Spinner spnCurrency;
	private Spinner spnCiga;
	/**
	 * Currency last saved; saveOptions compares the currency spinner against it, and the currency
	 * listener overwrites it only after that comparison.
	 */
	private String baseCurrency;
	/**
	 * Created only in createCigaSpinner, so this adapter and spnCiga stay null while the user has
	 * no brands.
	 */
	private ArrayAdapter<String> cigaAdapter;
	EditText txtPrice;

	/**
	 * Brand that the info and delete dialogs act on; it is set from the spinner just before those
	 * dialogs are shown and by saveOptions, and it is kept in the saved state.
	 */
	private String ciga;

	private Button btnCigaDelete;
	private ArrayList<String> cigarette;
	private ArrayList<String> currencyList;
	/**
	 * These two flags record that the add screen or the first-start dialog is showing, so onCreate
	 * after a recreation does not open it a second time.
	 */
	private boolean customCigaDialogOpened;
	private boolean firstStartDialogOpened;
	boolean firstStart;
	/**
	 * Becomes true once any brand exists or one is added here; it stops onCreate and finish from
	 * sending the user back to the add screen.
	 */
	private boolean firstCigaAdded=false;

	/**
	 * Spinner positions last saved; saveWeekday and saveUserday write only when the selected
	 * position differs from these.
	 */
	private int startWeekdayPoint;
	private int startUserDayPoint;

	// Переменная храняет марку сигарет в спиннере до изменения пользователем
	private String startPointCiga="";
	
	/**
	 * Removing the dialog rather than dismissing it drops the cached copy, so the next one is
	 * rebuilt for the current brand.
	 */
	private DialogInterface.OnClickListener dialog8ClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int button) {
			// просто закрываем
			removeDialog(CIGAINFO_STARTSETT_DIALOG);
		}    
	}; 

	/**
	 * The OK button leads straight into adding the first brand, with isFirstStart set to true.
	 */
	private DialogInterface.OnClickListener dialog3ClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int button) {
			// Открываем диалог и добавления новой сигареты
			openAddCigaDialog(true);

			firstStartDialogOpened=false;
		}    
	}; 


	/**
	 * Handles both buttons of the delete confirmation for the brand in the ciga field. The result
	 * of deleteCigaBrand is read as follows: 0 or less is a failure, 3 means deletion is refused,
	 * and any other positive value means the brand was deleted, with 2 also hiding the delete
	 * button.
	 */
	private DialogInterface.OnClickListener dialog9ClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int button) {
			String outputMessage;
			int res;
			switch (button) {
			case Dialog.BUTTON_POSITIVE:
				res=deleteCigaBrand(ciga);
				if(res>0){
					if(res==3) {
						// удаление запрещено
						Toast.makeText(OptionsCigaActivity.this, R.string.dialog9delDisabled, Toast.LENGTH_SHORT).show();
					} else{
						cigaAdapter.remove(ciga);
						outputMessage = String.format(getResources().getString(R.string.dialog9delComplete), ciga);
						Toast.makeText(OptionsCigaActivity.this, outputMessage, Toast.LENGTH_SHORT).show();
						// Marks the brand list as changed through the inherited flag, which the
						// add and edit results also set.
						mainCigaListMustRefresh=true;
						if (res==2) {
							// убираем кнопку удаления
							btnCigaDelete.setVisibility(View.GONE);
						}
					}
					// выставляем в спиннере марку, используемую для расчета
					setDefaultCigaItem();
				} else { 
					// надо показать сообщение об ошибке
					outputMessage = String.format(getResources().getString(R.string.dialog9delError), ciga);
					Toast.makeText(OptionsCigaActivity.this, outputMessage, Toast.LENGTH_SHORT).show();
				}

				break;
			case Dialog.BUTTON_NEGATIVE:
				// удаление отменено
				break;
			default:
				break;
			}
			// Runs for every button, so the dialog is always rebuilt with the next brand's name
			// when it is opened again.
			removeDialog(CIGADELETE_STARTSETT_DIALOG);
		}    
	}; 



	/**
	 * Builds the brand spinner from the cigarette list, selects the stored base brand and attaches
	 * the listener that saves brand changes. It runs only once brands exist, either from onCreate
	 * or after the first brand is added.
	 */
	private void createCigaSpinner(){
		try {		
			cigaAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cigarette);
			cigaAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spnCiga = (Spinner) findViewById(R.id.spnCigarette);
			spnCiga.setAdapter(cigaAdapter);
			// setDefaultCigaItem also records the stored brand in startPointCiga, so when the
			// listener first reports that same brand, saveOptions finds the brand unchanged.
			setDefaultCigaItem();
		} catch (Exception ex) {
			sendGASimpleExeption("OptionsCigaActivity:createCigaSpinner(). Exception:"+ex,true);
			Log.d("CIGA TEST","OptionsCigaActivity:createCigaSpinner(). Exception:"+ex);
		}
	
		// обработчик изменения значения в списке марок сигарет    
		spnCiga.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// saveOptions runs before startPointCiga takes the new brand, so it still sees the
				// old one and detects the change. For example, switching from A to B clears the
				// Temp cache and calls setCigaSettings with B, and then B becomes the start point.
				String ciga = spnCiga.getSelectedItem().toString();
				saveOptions();
				startPointCiga=ciga;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// ничего не делаем
			}
		});		

	}

	// открывает диалог для редактирования сигареты
	private void openEditCigaDialog(String ciga){
		// The current name goes in as oldCigaName; the result comes back in onActivityResult under
		// request code 2 with oldName and name extras.
		Intent intent = new Intent(OptionsCigaActivity.this, CustomCigaActivity.class);

		intent.putExtra("oldCigaName", ciga);		
		startActivityForResult(intent,2); // 2 - код для редактирования сигареты - вызов диалога добавления марки сигарет 
		customCigaDialogOpened=true;
	}

	// открывает диалог добавления сигареты
	private void openAddCigaDialog(boolean isFirstStart){
		// isFirstStart==true - добавление первой сигареты
		Intent intent = new Intent(OptionsCigaActivity.this, CustomCigaActivity.class);
		// The result arrives under request code 1 with the name, nicotine, tar, cage, price and
		// ciga_id extras.
		intent.putExtra("firstciga", isFirstStart);
		startActivityForResult(intent,1); // 1 - код для добавления сигареты - вызов диалога добавления (редактирования) марки сигарет 
		customCigaDialogOpened=true;		
	}



	// Сохраняет параметры в информанционной таблице, сохраняет базовую валюту в settings
	// Если чтото из этого изменилось
	private void saveOptions(){
		// Called from both the brand listener and the currency listener, so it can run while no
		// brands exist; the size check then skips everything.
		if (cigarette.size()!=0) { // вряд ли такое случится, но, вдруг?
			String currency=spnCurrency.getSelectedItem().toString();

			if(spnCiga == null){
				sendGASimpleExeption("OptionsCigaActivity:saveOptions(). spnCiga == null",true);
				Log.d("CIGA TEST","OptionsCigaActivity:saveOptions(). spnCiga == null");
				
			} else if (spnCiga.getSelectedItem() == null){ // проверка если не выбрано
				sendGASimpleExeption("OptionsCigaActivity:saveOptions(). spnCiga.getSelectedItem() == null (ничего не выбрано в списке)",true);
				Log.d("CIGA TEST","OptionsCigaActivity:saveOptions(). spnCiga.getSelectedItem() == null (ничего не выбрано в списке)");


			} else {
				// если выбрано валидное значение
				boolean saved=false;

				try {
					// Copies the selection into the ciga field, which the info and delete dialogs
					// also read.
					this.ciga = spnCiga.getSelectedItem().toString();
				} catch (NullPointerException ex){
					// логируем ошибку и выходим
					sendGASimpleExeption("OptionsCigaActivity:saveOptions(). Ошибка в ciga = spnCiga.getSelectedItem().toString(). NullPointerException:"+ex,true);
					Log.d("CIGA TEST","OptionsCigaActivity:saveOptions(). Ошибка в ciga = spnCiga.getSelectedItem().toString(). NullPointerException:"+ex);

					return;
				}


				// проверка на изменения в настройках
				boolean sameCiga=startPointCiga.equals(ciga);			
				// Both comparisons use the values remembered before the triggering listener
				// updates them. One setCigaSettings call covers a change of either value and
				// passes both current values.
				boolean sameCurrency=baseCurrency.equals(currency);

				// Если марка изменилась, удаляем кэш для кнопки Temp
				if (!sameCiga) {
					// The Temp cache is cleared on any brand change, before setCigaSettings runs
					// and whether or not it succeeds.
					clearTempCiga();
				}				

				if (!sameCiga || !sameCurrency){
					saved=setCigaSettings(currency,ciga);
					if (saved) {
						if (!sameCurrency) {
							// Only a currency change is reported to analytics, and only when the
							// save reports success.
							sendGAEvent(GA_SCREEN_LABEL, "Change Settings", "Currency", currency, 1L);
						}
					}
				}
			}
		}	
	}

	/**
	 * Writes the user-day unit only when the position differs from startUserDayPoint, which the
	 * listener updates afterwards; a failed write is logged as a non-fatal analytics exception.
	 */
	private void saveUserday(int point){
		if (point!=startUserDayPoint) {
			boolean res=setUserDay(point);
			if (res) {
				sendGAEvent(GA_SCREEN_LABEL, "Change Settings", "User StartDay", Integer.toString(point), 1L);
			} else {
				sendGASimpleExeption("OptionsCigaActivity. saveUserday error", false);
			}
		}
	}
	/**
	 * Follows the same pattern as saveUserday for the first day of the week, compared against
	 * startWeekdayPoint.
	 */
	private void saveWeekday(int point){
		if (point!=startWeekdayPoint) {
			boolean res=setStartWeekDay(point);
			if (res) {
				sendGAEvent(GA_SCREEN_LABEL, "Change Settings", "Week Start Day", Integer.toString(point), 1L);
			} else {
				sendGASimpleExeption("OptionsCigaActivity. saveWeekday error", false);
			}
		}
	}


	/**
	 * Reloads the stored base brand into startPointCiga and selects it, so that after a delete or
	 * a cancelled or failed add the spinner shows the brand used for calculations. It does nothing
	 * while the spinner does not exist.
	 */
	private void setDefaultCigaItem(){
		
		if (spnCiga != null){
			startPointCiga=getBaseCiga();
			// ArrayAdapter.getPosition returns -1 when the name is not in the list; the selection
			// is then left unchanged and the case is only logged.
			int cigaPoint = cigaAdapter.getPosition(startPointCiga);
			if (cigaPoint>=0) { // позиция нового сорта присутствует
				spnCiga.setSelection(cigaPoint);
			} else { 
				// в списке сигарет нет сорта, используемого для расчетов
				sendGASimpleExeption("OptionsCigaActivity:setDefaultCigaItem(). Не удалось найти BaseCiga в списке сигарет (возможно рестарт или первый запуск)", false);
			}
		}
	}

	/**
	 * Keeps the user on this tab while no brand exists. If the list is empty, no brand was added
	 * here and storage also returns none, the add screen opens instead of the tab finishing; once
	 * any of these three shows a brand, finish proceeds normally.
	 */
	@Override 
	public void finish(){ 
		if (cigarette.size() == 0 && !(firstCigaAdded) && (getUserCigaList().size()<1)) {
			// открываем диалог добавление сигареты и не вызываем finish
			openAddCigaDialog(true);
		} else{
			super.finish(); 
		}
	}



	/**
	 * Applies the outcome of the add screen (1) and the edit screen (2), first to storage through
	 * addNewCiga or editCiga and then to the adapter and spinner. Missing numeric extras default
	 * to 0, and the pack size defaults to 20.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		String newCigaName;
		boolean res;
		float nicotine, tar, price;
		int cage;
		int pos;
		String outputMessage;

		switch (requestCode) {

		case 1: // добавление сигареты
			if (resultCode == RESULT_OK) {
				newCigaName=intent.getStringExtra("name");
				nicotine=intent.getFloatExtra("nicotine", 0.0f);
				tar=intent.getFloatExtra("tar", 0.0f);
				cage=intent.getIntExtra("cage", 20);
				price=intent.getFloatExtra("price", 0.0f);
				float cigaId=intent.getFloatExtra("ciga_id", 0.0f);

				res=addNewCiga(newCigaName, nicotine, tar, cage, price, cigaId);
				if (res) {// сигарета добавлена

					// spnCiga is still null for the first brand, because onCreate opened the add
					// screen instead of building the spinner; the list is then reloaded from
					// storage and the spinner is built around it.
					if (spnCiga == null){
						// первая добавленная сигарета - необходимо сформировать набор данных и подключить адаптер
						cigarette = getUserCigaList();
						createCigaSpinner();				

					} else{
						// уже был список сигарет и спиннера - добавляем новую и подключаем к спиннеру
						cigaAdapter.add(newCigaName);
						cigaAdapter.sort(null);
						cigaAdapter.notifyDataSetChanged();
						btnCigaDelete.setVisibility(View.VISIBLE);
					}

					saveOptions();
					// The position is looked up after sorting, because the new name's index
					// depends on where the sort placed it; selecting it lets the brand listener
					// run saveOptions for it.
					pos=cigaAdapter.getPosition(newCigaName);
					spnCiga.setSelection(pos);
					Toast.makeText(OptionsCigaActivity.this, getResources().getString(R.string.addNewCigaComplete), Toast.LENGTH_SHORT).show();
					mainCigaListMustRefresh=true;
					firstCigaAdded=true;

					sendGAEvent(GA_SCREEN_LABEL, "Add Cigarette Brand", "From Settings Screen", newCigaName, 1L);
				} else {


					Toast.makeText(OptionsCigaActivity.this, getResources().getString(R.string.addNewCigaError), Toast.LENGTH_SHORT).show();
					// Возвращаем Спиннер к прежнему значениею
					setDefaultCigaItem();	

					sendGASimpleExeption("OptionsCigaActivity:onActivityResult addNewCiga(...). Не удалось добавить марку сигарет", false);

				}				
			}  else {
				// Отказ от добавления. 
				// Возвращаем Спиннер к прежнему значениею
				setDefaultCigaItem();	
			}
			// диалог закрыт и удален
			customCigaDialogOpened=false;
			break;
		case 2: // редактирование сигареты
			if (resultCode == RESULT_OK) {
				// Это результат изменения сигаретного сорта

				String oldCigaName=intent.getStringExtra("oldName");
				newCigaName=intent.getStringExtra("name");
				nicotine=intent.getFloatExtra("nicotine", 0.0f);
				tar=intent.getFloatExtra("tar", 0.0f);
				cage=intent.getIntExtra("cage", 20);
				price=intent.getFloatExtra("price", 0.0f);

				// editCiga receives the old name to find the record, and the extras carry the new
				// values.
				res=editCiga(oldCigaName, newCigaName, nicotine, tar, cage, price);
				if (res) {// сигарета изменена
					
					// удаляем старую марку сигареты из списка и добавляем новую - после изменения списка, меняется его сортировка
					cigaAdapter.remove(oldCigaName);
					cigaAdapter.add(newCigaName);
					cigaAdapter.sort(null);
					cigaAdapter.notifyDataSetChanged();

					clearTempCiga();
					pos=cigaAdapter.getPosition(newCigaName);
					spnCiga.setSelection(pos);
					Toast.makeText(OptionsCigaActivity.this, getResources().getString(R.string.editCigaComplete), Toast.LENGTH_SHORT).show();
					mainCigaListMustRefresh=true;
				}  else{

					Toast.makeText(OptionsCigaActivity.this, getResources().getString(R.string.editCigaError), Toast.LENGTH_SHORT).show();

					sendGASimpleExeption("OptionsCigaActivity:onActivityResult editCiga(...). Не удалось отредактировать марку сигарет", false);

				}				
			}

			break;
		default:
			break;

		}
	}

	/**
	 * Restores or initializes the dialog flags and builds the week-day, user-day and currency
	 * spinners from stored values. It then chooses between the first-start dialog, the add screen
	 * and the brand spinner, and wires up the buttons.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tab_cigaoptions);
		
		// With saved state, the first-start flag comes from the bundle rather than from
		// getFirstStartApp.
		if (savedInstanceState != null) {
			// Восстанавливаем состояние
			this.ciga=savedInstanceState.getString("ciga");
			this.customCigaDialogOpened=savedInstanceState.getBoolean("CCDO");
			this.firstStartDialogOpened=savedInstanceState.getBoolean("FSDO");
			firstStart=savedInstanceState.getBoolean("firststart");
			firstCigaAdded=savedInstanceState.getBoolean("firstCigaAdded");
		} else {
			// Сохраненного состояния нет
			customCigaDialogOpened=false;
			firstStartDialogOpened=false;
			firstStart=getFirstStartApp();
		}
		// Week-day listener; like the other listeners, it saves before updating its start point,
		// so the comparison sees the previous value.
		final AdapterView.OnItemSelectedListener saveListener=new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				saveWeekday(pos);		      
				startWeekdayPoint=pos;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// ничего не делаем			
			}
		};

		// =========  Настройка первого дня недели в неделе пользователя
		String [] weekDays = this.getResources().getStringArray(R.array.startWeekDays);
		ArrayAdapter<String> weekdayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, weekDays);
		weekdayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnWeekday = (Spinner) findViewById(R.id.spnWeekday);
		spnWeekday.setAdapter(weekdayAdapter);		
		startWeekdayPoint=getStartWeekDay();		
		// The selection is set before the listener is attached, and startWeekdayPoint already
		// holds the same position, so the listener's first report of it causes no write.
		spnWeekday.setSelection(startWeekdayPoint);		
		spnWeekday.setOnItemSelectedListener(saveListener);		
		// =========  Настройка единицы отсчета "день пользователя"
		String [] dayUnits;
		// The user-day labels depend on the stored week start: position 0 selects the
		// dayTimeUnitsUSA array, and any other position selects dayTimeUnits.
		if (startWeekdayPoint==0) { // usa
			dayUnits = this.getResources().getStringArray(R.array.dayTimeUnitsUSA);
		} else {
			dayUnits = this.getResources().getStringArray(R.array.dayTimeUnits);			
		}
		
		ArrayAdapter<String> dayUnitAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dayUnits);
		dayUnitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnUserDay = (Spinner) findViewById(R.id.spnUserDay);
		spnUserDay.setAdapter(dayUnitAdapter);		
		startUserDayPoint=getUserDay();		
		spnUserDay.setSelection(startUserDayPoint);		


		spnUserDay.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				saveUserday(pos);		      
				startUserDayPoint=pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// ничего не делаем
			}
		});

		// Спиннер доступен только при отключенной рекламе
		if (!advertOff) {
			spnUserDay.setEnabled(false);
		} else {
			spnUserDay.setEnabled(true);
			TextView userdayNote = (TextView) findViewById(R.id.optCiga_userdayNote);
			userdayNote.setVisibility(View.INVISIBLE);
		}

		// =========  Настройка основной валюты
		baseCurrency=getBaseCurrency();
		currencyList=getCurrencyFromXML();
		CustomCurrencyAdapter adapter = new CustomCurrencyAdapter(this,currencyList);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnCurrency = (Spinner) findViewById(R.id.spnCurrency);
		spnCurrency.setAdapter(adapter);		
		// Устанавливаем курсор в спинере на изначально выбранное значение
		int currencyPoint = adapter.getPosition(baseCurrency);
		spnCurrency.setSelection(currencyPoint);
		spnCurrency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				String currency = spnCurrency.getSelectedItem().toString();		

				// saveOptions runs before baseCurrency is updated, so it can see the currency
				// change.
				saveOptions();
				baseCurrency=currency;		       
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// ничего не делаем
			}
		});


		// Формируем список сигарет пользователя
		cigarette=getUserCigaList();


		// A stored brand list counts as the first brand already added, which rules out both
		// first-run branches below.
		if (cigarette.size()>0) {
			// сигареты пользователя уже есть
			firstCigaAdded=true;
		}

		// There are three outcomes. On first start with nothing showing, dialog 3 appears, and its
		// OK or Back opens the add screen. With no brands and nothing showing, the add screen
		// opens directly. Otherwise the brand spinner is built. In the first two cases spnCiga
		// stays null until a brand is added, which is why the buttons below check it.
		if (firstStart && !firstStartDialogOpened && !customCigaDialogOpened && !firstCigaAdded){
			// первый запуск: инициализируем счетчик рекламы и показываем диалог первого запуска
			ads_counter=1;
			showDialog(FIRSTSTART_STARTSETT_DIALOG);

		} else if (cigarette.size()==0 && !customCigaDialogOpened && !firstStartDialogOpened && !firstCigaAdded){
			// Сигарет нет - запускаем диалог добавления нового сорта
			openAddCigaDialog(true);
		} else{
			// формируем спиннер марок сигарет
			createCigaSpinner();
		}


		// Обработчик кнопки для отображения информации о сигаретном сорте
		final Button buttonCigaInfo = (Button) findViewById(R.id.btnCigaInfo);
		buttonCigaInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (spnCiga != null){

					ciga = spnCiga.getSelectedItem().toString();
					// A dialog closed with Back is still cached with the brand it was built for.
					removeDialog(CIGAINFO_STARTSETT_DIALOG);
					showDialog(CIGAINFO_STARTSETT_DIALOG);
				}
			}
		});

		// Обработчик кнопки для удаления сигаретного сорта
		btnCigaDelete = (Button) findViewById(R.id.btnCigaDelete);
		// With fewer than two brands the delete button starts hidden; adding a brand makes it
		// visible again.
		if (cigarette.size()<2) {
			btnCigaDelete.setVisibility(View.GONE);	
		}
		btnCigaDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (spnCiga != null){
					ciga = spnCiga.getSelectedItem().toString();
					// The delete dialog has the brand name fixed in its message when it is
					// created, so the cached copy is removed before it is shown again.
					removeDialog(CIGADELETE_STARTSETT_DIALOG);
					showDialog(CIGADELETE_STARTSETT_DIALOG);
				}
			}
		});


		// Обработчик кнопки для добавления сигаретного сорта
		final Button buttonCigaAddBrand = (Button) findViewById(R.id.btnCigaAdd);
		buttonCigaAddBrand.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// просто вызываем диалог для добавления сигаретного сорта
				openAddCigaDialog(false);
			}
		});


		// Обработчик кнопки для редактирования сигаретного сорта
		final Button buttonCigaEditBrand = (Button) findViewById(R.id.btnCigaEdit);
		buttonCigaEditBrand.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The edit screen opens only when the spinner exists.
				if (spnCiga != null){				
					openEditCigaDialog(spnCiga.getSelectedItem().toString());
				}
			}
		});


		// Открывает справку о дне пользователя
		TextView imgUserDayHelp = (TextView) findViewById(R.id.imgUserDayHelp);
		imgUserDayHelp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(OptionsCigaActivity.this, HelperActivity.class);
				intent.putExtra("targetPage", HELP_USERDAY_PAGENUMBER);
				startActivity(intent);
			}
		});


		// Открывает справку о панели управления
		TextView imgCPanelHelp = (TextView) findViewById(R.id.imgCPanelHelp);
		imgCPanelHelp.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(OptionsCigaActivity.this, HelperActivity.class);
				intent.putExtra("targetPage", HELP_CPANEL_PAGENUMBER);
				startActivity(intent);
			}
		});



		// Уведомляем аналитику, что зашли на эту вкладку (для Screen View)
		BaseApp.getGaTracker().set("&cd", GA_SCREEN_LABEL);
	}


	/**
	 * Builds the three managed dialogs by id. The info and delete dialogs read the ciga field when
	 * built, which is why their callers remove the cached copy before showing them; unknown ids
	 * fall through to the superclass.
	 */
	@SuppressLint("InflateParams")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		if (id == FIRSTSTART_STARTSETT_DIALOG){
			// Диалог о первом старте
			firstStartDialogOpened=true;
			View header = getLayoutInflater().inflate(R.layout.dialog_firststart_header, null);
			View contentView = getLayoutInflater().inflate(R.layout.dialog_content, null);
			TextView contentViewTxt = (TextView) contentView.findViewById(R.id.textView1);
			contentViewTxt.setText(R.string.dialog3text); 
			builder.setView(contentView);
			builder.setCustomTitle(header);
			builder.setPositiveButton(android.R.string.ok, dialog3ClickListener);	   	    
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					// Диалог завершен по нажатию кнопки Возврат. Обрабатывает так же, как и нажатое OK
					openAddCigaDialog(true);

					firstStartDialogOpened=false;
				}
			});
			dialog = builder.create();

		} else if (id == CIGAINFO_STARTSETT_DIALOG) {

			// Информация о сигаретном сорте
			String[] cigaInfo = this.getUserCigaInfo(ciga);
			View header = getLayoutInflater().inflate(R.layout.dialog_cigainfo_header, null);
			TextView title = (TextView) header.findViewById(R.id.txtTipsNum);
			title.setText(ciga);
			View contentView = getLayoutInflater().inflate(R.layout.dialog_content, null);

			String cigarettesInfo = getResources().getString(R.string.dialog8text);
			String price;
			// отображаем цену пачки в локальном формате, а не хранящемся в БД
			try {
				// The price is parsed and reformatted through getMoneyFormat; if the stored text
				// is not a number, it is shown as stored.
				float fPrice=Float.parseFloat(cigaInfo[3]);
				price=getMoneyFormat(fPrice);
			} catch (NumberFormatException ex){
				price=cigaInfo[3];
			}

			// The format arguments are cigaInfo[0..2], the formatted price and the currently
			// selected currency, in that order.
			cigarettesInfo = String.format(cigarettesInfo, cigaInfo[0], cigaInfo[1], cigaInfo[2], price,spnCurrency.getSelectedItem().toString());

			TextView tv = (TextView) contentView.findViewById(R.id.textView1);
			tv.setText(cigarettesInfo); 
			builder.setView(contentView);
			builder.setCustomTitle(header);
			builder.setPositiveButton(android.R.string.ok, dialog8ClickListener);

			dialog = builder.create();
		} else if (id == CIGADELETE_STARTSETT_DIALOG) {
			// Удаление сигареты
			View header = getLayoutInflater().inflate(R.layout.dialog_delciga_header, null);

			View contentView = getLayoutInflater().inflate(R.layout.dialog_content, null);

			TextView tv = (TextView) contentView.findViewById(R.id.textView1);
			// The message embeds the brand taken from the ciga field.
			String message=String.format(getResources().getString(R.string.dialog9text_v2),ciga); 
			tv.setText(message); 

			builder.setView(contentView);
			builder.setCustomTitle(header);
			// Both buttons share dialog9ClickListener, which tells them apart by the button code.
			builder.setPositiveButton(android.R.string.yes, dialog9ClickListener);
			builder.setNegativeButton(android.R.string.cancel, dialog9ClickListener);

			dialog = builder.create();
		} else {
			dialog= super.onCreateDialog(id);		
		}
		return dialog;
	}


	/**
	 * Currency spinner adapter that gives the first three drop-down rows one background and every
	 * later row another.
	 */
	public class CustomCurrencyAdapter extends ArrayAdapter<String> {		
		public CustomCurrencyAdapter(Context context, ArrayList<String> currencyList) {
			super(context,android.R.layout.simple_spinner_item,currencyList);
		}		

		/**
		 * Sets a background on every call, because drop-down rows are reused through convertView
		 * and would otherwise keep the background of the row they last showed.
		 */
		private void applyBG(View view, int position) {
			Drawable newBack;
			if(position<3){ // строки в списке предпочтительных валют
				newBack = OptionsCigaActivity.this.getResources().getDrawable(R.drawable.spinneritem_cyan_selector);
			} else { // строки из общего списка
				newBack = OptionsCigaActivity.this.getResources().getDrawable(R.drawable.spinneritem_period_uneven_selector);
			}
			setBG(view,newBack);

		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View myView=super.getDropDownView(position, convertView, parent);
	
				applyBG(myView, position);

			return myView;		
		}
	}


	/**
	 * Stores the selected brand and the dialog flags under the keys that onCreate reads back; the
	 * keys must match on both sides.
	 */
	@Override 
	protected void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("ciga",ciga);
		savedInstanceState.putBoolean("CCDO", customCigaDialogOpened);
		savedInstanceState.putBoolean("FSDO", firstStartDialogOpened);
		savedInstanceState.putBoolean("firststart", firstStart);
		savedInstanceState.putBoolean("firstCigaAdded", firstCigaAdded);
	}

	@Override
	public void onStart() {
		// Sends an app view hit each time the tab starts, using the screen name set in onCreate.
		super.onStart();
		// Отправляем аналитикс Превью
		BaseApp.getGaTracker().send(MapBuilder.createAppView().build());
	}


	@Override
	public void onStop() {
		super.onStop();
	}


}
