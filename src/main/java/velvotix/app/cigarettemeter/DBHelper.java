/*
 * Creates and upgrades the app's SQLite database "CIGA_DB" at schema version 3, using a Context to
 * reach XML resources. onCreate builds every table in one transaction and seeds the user row, the
 * cigarette catalogue and the default interface slots. onUpgrade sets a help flag, adds extra
 * catalogue XML according to the old version, and creates the task and stress tables.
 * createCigaList and createDefInterface are used from these callbacks with the database they are
 * given.
 */
package velvotix.app.cigarettemeter;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DBHelper extends SQLiteOpenHelper{
	private Context mContext;
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade for databases at an older version.
	 */
	private static final int DB_VERSION=3;
	
	public DBHelper(Context context){
		/*super-class constructor*/
		super(context,"CIGA_DB",null,DB_VERSION);
		mContext=context;
	}
	
	/**
	 * Inserts one tbl_ciga row for each "ciga" start tag. Attributes are read by position 0 to 5,
	 * so each tag must list id, brand, name, nicotine, tar and pack size in that order. The
	 * ContentValues is reused, and each of its six keys is overwritten per row. A parse or I/O
	 * error stops the loop and keeps the rows inserted so far; the parser is closed either way.
	 */
	public void createCigaList(SQLiteDatabase db,XmlResourceParser rp){
		ContentValues cv=new ContentValues();
		//methods of parsing xml
		try{
			int eventType=rp.getEventType();
			//one whole cycle
			while(eventType!=XmlPullParser.END_DOCUMENT){
				if(eventType==XmlPullParser.START_TAG){
					if(rp.getName().equals("ciga")){
						String idCiga=rp.getAttributeValue(0);
						String idBrand=rp.getAttributeValue(1);
						String nameCiga=rp.getAttributeValue(2);
						String nicCiga=rp.getAttributeValue(3);
						String tarCiga=rp.getAttributeValue(4);
						String cageCiga=rp.getAttributeValue(5);
						cv.put("ciga_id",idCiga);
						cv.put("brand_id",idBrand);
						cv.put("name",nameCiga);
						cv.put("nicotine",nicCiga);
						cv.put("tar",tarCiga);
						cv.put("cage",cageCiga);
						db.insert("tbl_ciga",null, cv);
					}
				}
				eventType=rp.next(); //read and move further
			}
		}
		catch(XmlPullParserException ex){	
			//xml parsing crash		
		}
		catch(IOException ioexc){	
			//ошибка во время выполнения
		}
		finally{
			rp.close();
		}
	}
	
	/**
	 * Seeds five rows that map positions 1 to 5 to interface ids 2, 5, 10, 9, 11. All three keys
	 * are overwritten before each insert, so reusing cv is enough.
	 */
	public void createDefInterface(SQLiteDatabase db){
		ContentValues cv=new ContentValues();
		
		cv.put("id",1);
        cv.put("interface_id", 2);
        cv.put("position", 1);
        db.insert("tbl_interface", null, cv);

        cv.put("id",2);
        cv.put("interface_id", 5);
        cv.put("position", 2);
        db.insert("tbl_interface", null, cv);

        cv.put("id",3);
        cv.put("interface_id", 10);
        cv.put("position", 3);
        db.insert("tbl_interface", null, cv);

        cv.put("id",4);
        cv.put("interface_id", 9);
        cv.put("position", 4);
        db.insert("tbl_interface", null, cv);

        cv.put("id",5);
        cv.put("interface_id", 11);
        cv.put("position", 5);
        db.insert("tbl_interface", null, cv);
	}
	
	//создаст все таблицы
	@Override
	public void onCreate(SQLiteDatabase db){
		//declaration of obj of ContentValues class
		ContentValues cv=new ContentValues();
		// All tables, indexes and seed rows are committed together; if any statement throws,
		// endTransaction rolls everything back.
		db.beginTransaction();
		try{
			//здесь нужно создать пользователя		 
			db.execSQL("create table tbl_user (id integer primary key,name text DEFAULT NULL"+",ciga text DEFAULT ''"/*last used ciga*/+",temp_ciga text DEFAULT 'Undefined Cigarettes'"+",currency text DEFAULT USD"+",price float DEFAULT 0"+",created DATE DEFAULT (datetime('now','localtime'))"+",nosmoke integer DEFAULT 0"+",time integer DEFAULT 0"+",time_count integer DEFAULT 0"+");");
			// Inserts the single user row with id 1; the other columns take their defaults.
			cv.put("id","1");

			db.insert("tbl_user", null, cv);
		
			//здесь нужно создать таблицу сигарет
			db.execSQL("create table tbl_ciga (id integer primary key AUTOINCREMENT NOT NULL"+",name text"+",nicotine integer DEFAULT 0"+",tar integer DEFAULT 0"+",cage integer DEFAULT 20"+",ciga_id float"+", brand_id integer"+");");					

			db.execSQL("create table tbl_usercigalist"+" (id integer primary key AUTOINCREMENT NOT NULL"+",ciga_id float"+",name text"+",nicotine integer DEFAULT 0"+",tar integer DEFAULT 0"+",cage integer DEFAULT 20"+",price float"+",rating integer DEFAULT 0"+");");
			//здесь нужно заполнить таблицу сигарет
			createCigaList(db,mContext.getResources().getXml(R.xml.ciga_list));
		
			//здесь нужно создать таблицу Выкуренно
			db.execSQL("create table tbl_smoke"+" (id integer primary key AUTOINCREMENT NOT NULL"+",user integer DEFAULT 1"+",ciga text"+",nicotine integer"+",tar integer"+",cage float"+",price float"+",ciga_id float DEFAULT 0"+",date DATE DEFAULT (datetime('now','localtime'))"+",manual integer DEFAULT 0"+");");
			// Index on date for the smoke table's date column.
			db.execSQL("CREATE INDEX created_index ON tbl_smoke (date)");
			//здесь нужно создать таблицу Настроечная с последним пикком
			db.execSQL("create table tbl_interface (id integer primary key" +
					",interface_id integer DEFAULT 0"+
					",position integer DEFAULT 0"+
					");");
			
			// tbl_interface must exist before this insert, which is why it follows that CREATE
			// TABLE.
			createDefInterface(db);
			
			db.execSQL("create table tbl_values (id integer primary key AUTOINCREMENT NOT NULL"+",name text"+",val" +
					" text DEFAULT NULL"+
					");");
			
			//Создать таблицу настройкои программы
			db.execSQL("create table tbl_nosmoke (id integer primary key AUTOINCREMENT NOT NULL,start_date DATE DEFAULT (datetime('now','localtime')),ciga_in_hour float"+
					",money_in_hour float"+
					",nicotine_in_hour float"+
					",tar_in_hour float"+
					",onecigatime integer"+
						");");
			//Создать таблицы для хранения задания и результат выполнения
			db.execSQL("create table tbl_task (id integer primary key AUTOINCREMENT NOT NULL"+",task_id integer,start_date DATE DEFAULT (datetime('now','localtime')),task float,discr float DEFAULT 0"+
					",unit integer DEFAULT 0"+
					",dop1 text DEFAULT NULL"+
					",dop2 text DEFAULT NULL"+
					",dop3 text DEFAULT NULL"+
							");");
			db.execSQL("create table tbl_stress (id integer primary key AUTOINCREMENT NOT NULL"+",task_id integer,smoke_id integer DEFAULT 0,date DATE DEFAULT (datetime('now','localtime')),val text DEFAULT NULL"+
					",dop text DEFAULT NULL"+
						");");
			db.execSQL("CREATE INDEX task_date_index ON tbl_stress (date)");
			db.execSQL("CREATE INDEX task_id_index ON tbl_stress (task_id)");
		
			db.setTransactionSuccessful();
		}
		finally{
			db.endTransaction();
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db,int oldv,int newv){
		ContentValues cv=new ContentValues();       
		db.beginTransaction();
		try
		{
			cv.put("val","1");
			// Sets helppages_display to "1", inserting the row when the update matched none.
			int uresult=db.update("tbl_values", cv, "name=?", new String[] {"helppages_display"});
			if(uresult<1){
				cv.put("name", "helppages_display");
				db.insert("tbl_values", null, cv);
			}
			// Cleared so that the later tbl_ciga update sets only "name" and does not carry the
			// "val" key into that table.
			cv.clear();
			// создание табицы tbl_ciga и заполнение		
			if(oldv==1){
				createCigaList(db,mContext.getResources().getXml(R.xml.ciga_list_dop1));
				createCigaList(db,mContext.getResources().getXml(R.xml.ciga_list_dop2));
				cv.put("name", "KENT iSwitch Silver");
				db.update("tbl_ciga", cv, "name = ?",new String[] {"KENT Convertibles"});
				// создание табицы tbl_task
				db.execSQL("create table tbl_task (id integer primary key AUTOINCREMENT NOT NULL"+",task_id integer,start_date DATE DEFAULT (datetime('now','localtime')),task float,discr float DEFAULT 0"+
						",unit integer DEFAULT 0"+
						",dop1 text DEFAULT NULL"+
										",dop2 text DEFAULT NULL"+
										",dop3 text DEFAULT NULL"+
											");");
				// создание табицы tbl_stress
				db.execSQL("create table tbl_stress (id integer primary key AUTOINCREMENT NOT NULL"+",task_id integer,smoke_id integer DEFAULT 0,date DATE DEFAULT (datetime('now','localtime')),val text DEFAULT NULL"+
						",dop text DEFAULT NULL"+
							");");
				db.execSQL("CREATE INDEX task_date_index ON tbl_stress (date)");
				db.execSQL("CREATE INDEX task_id_index ON tbl_stress (task_id)");		
			}	
			else{
				createCigaList(db,mContext.getResources().getXml(R.xml.ciga_list_dop2));
				// создание табицы tbl_task
				db.execSQL("create table tbl_task (id integer primary key AUTOINCREMENT NOT NULL"+",task_id integer,start_date DATE DEFAULT (datetime('now','localtime')),task float,discr float DEFAULT 0"+
						",unit integer DEFAULT 0"+
						",dop1 text DEFAULT NULL"+
										",dop2 text DEFAULT NULL"+
										",dop3 text DEFAULT NULL"+
											");");
				// создание табицы tbl_stress
				db.execSQL("create table tbl_stress (id integer primary key AUTOINCREMENT NOT NULL"+",task_id integer,smoke_id integer DEFAULT 0,date DATE DEFAULT (datetime('now','localtime')),val text DEFAULT NULL"+
						",dop text DEFAULT NULL"+
							");");
				db.execSQL("CREATE INDEX task_date_index ON tbl_stress (date)");
				db.execSQL("CREATE INDEX task_id_index ON tbl_stress (task_id)");		
			}	
			db.setTransactionSuccessful();
		} 
		finally
		{
		db.endTransaction();
		}
	}
}
