/*
 * Defines the SQLite schema for two tables, one holding a row per tracked app and one holding
 * miscellaneous account and timing values, and opens connections to the file they live in. The
 * CREATE and DROP statements are built once from the column-name constants when the class loads.
 * onCreate runs the two CREATE statements on a fresh database, and onUpgrade drops both tables and
 * then reruns onCreate. The static deleteRow opens its own short-lived connection, so it needs no
 * provider instance.
 */
package com.dorrilia.mwg.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AppDBHelper extends SQLiteOpenHelper {
	
	private static final String tag = "AppDBHelper";
	/**
	 * Raising this number makes the framework call onUpgrade on existing installs, which drops and
	 * recreates both tables and discards every stored row.
	 */
	private final static int dbVersion = 3;
	private static final String dbName = "apps_db.db";
	
	/**
	 * Public so that the provider can map each content URI to its table. The Apps column names
	 * below are public so callers can use them to build ContentValues and selections.
	 */
	public final static String APPS_TABLE_NAME = "apps";
	public static final String RAC_MISC_TABLE_NAME = "rac_misc";
	
	//Apps Table
	public final static String APP_ID  = "_id";
	public final static String TITLE = "title";
	public final static String PACKAGE_NAME  = "package_name";
	public final static String STATUS  = "status";
	public final static String TIME_SLOTS  = "time_slots";
	public final static String IS_MODIFIED  = "is_modified";
	public final static String TIME_LIMIT  = "time_limit";
	public final static String TIME_SPENT   = "time_spent";
	
	//Rac_Misc Table
	private final static String SERVER_TIME = "server_time";
	private final static String SERVER_TIME_STRING = "server_time_string";
	private final static String LAST_BROWSE_TIME = "browse_time";
	private final static String INITIAL_APPS_UPLOADED_TO_SERVER = "initial_apps_uploaded_to_server";
	private final static String IS_FIRST_TIME = "is_first_time";
	private final static String USER_SUBSCRIPTION = "user_subscription";
	private final static String LOGIN_ID = "login_id";
	private final static String USER_NAME = "user_name";
	private final static String REG_KEY = "reg_key";
	private final static String DEVICE_ID = "device_id";
	
	public AppDBHelper(Context context) {
		super(context, dbName, null,dbVersion);
	}
	
	/**
	 * These static initializers can call the builders because the column names above are
	 * compile-time constants. The resulting strings are reused unchanged by onCreate and
	 * onUpgrade.
	 */
	private static final String createAppsTable = buildCreateAppsTable();
	private static final String dropAppsTable = buildDropAppsTable();
	private static final String createRacMiscTable = buildCreateRacMiscTable();
	private static final String dropRacMiscTable = buildDropRacMiscTable();
	

	/**
	 * Apart from the key, every Apps column except time_limit and time_spent is NOT NULL with no
	 * default, so an insert that leaves out title, package_name, status, time_slots or is_modified
	 * fails. The last two are TEXT columns that take the quoted defaults when omitted.
	 */
	private static String buildCreateAppsTable() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("CREATE TABLE ")
			   .append(APPS_TABLE_NAME).append("(")
			   
			   .append(APP_ID)
					.append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
			   
			   .append(TITLE)
			   		.append(" TEXT NOT NULL,")
			   
			   .append(PACKAGE_NAME)
			   		.append(" TEXT NOT NULL,")
			   		
			   .append(STATUS)
			   		.append(" INTEGER NOT NULL, ")
			   		
			   .append(TIME_SLOTS)
			   		.append(" TEXT NOT NULL, ")
			   		
			   .append(IS_MODIFIED)
			   		.append(" INTEGER NOT NULL, ")
			   		
			   .append(TIME_LIMIT)
			   		.append(" TEXT DEFAULT ")
			   		.append("\"")
			   		.append("86400000")
			   		.append("\", ")
			   .append(TIME_SPENT)
			   
			   		.append(" TEXT DEFAULT ")
			   		.append(" \"0\" ")
					.append(");"); 
		
		return builder.toString();	
	}
	
	private static String buildDropAppsTable() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("DROP TABLE IF EXISTS ")
			   .append(APPS_TABLE_NAME).append(";"); 
		
		return builder.toString();	
	}
	
	/**
	 * Every column after the key is NOT NULL and none has a default, so each insert into this
	 * table must supply all ten values.
	 */
	private static String buildCreateRacMiscTable() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("CREATE TABLE ")
			   .append(RAC_MISC_TABLE_NAME).append("(")
					
			   .append(APP_ID)
					   .append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
			   .append(SERVER_TIME)
				   		.append(" INTEGER NOT NULL,")
			   .append(SERVER_TIME_STRING)
				   		.append(" TEXT NOT NULL,")
			   .append(LAST_BROWSE_TIME)
				   		.append(" INTEGER NOT NULL,")
				   		
			   .append(INITIAL_APPS_UPLOADED_TO_SERVER)
				   		.append(" INTEGER NOT NULL,")
			   .append(IS_FIRST_TIME)
				   		.append(" INTEGER NOT NULL,")
			   .append(USER_SUBSCRIPTION)
				   		.append(" INTEGER NOT NULL, ")
			   .append(LOGIN_ID)
				   		.append(" TEXT NOT NULL, ")
			   .append(USER_NAME)
				   		.append(" TEXT NOT NULL,")
			   .append(REG_KEY)
				   		.append(" TEXT NOT NULL, ")
			   .append(DEVICE_ID)
				   		.append(" TEXT NOT NULL ")
			   .append(");");
		
		return builder.toString();	
	}

	private static String buildDropRacMiscTable() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("DROP TABLE IF EXISTS ")
			   .append(RAC_MISC_TABLE_NAME).append(";"); 
		
		return builder.toString();	
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createAppsTable);
		db.execSQL(createRacMiscTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are ignored, so every upgrade rebuilds both tables empty
		// through onCreate. IF EXISTS keeps the drop from failing when a table is absent.
		db.execSQL(dropAppsTable);
		db.execSQL(dropRacMiscTable);
		
		onCreate(db);
	}
	
	/**
	 * Deletes the rows of tableName whose colName equals rowID. It returns false if any exception
	 * is thrown and true otherwise, including when no row matched. tableName and colName go into
	 * the SQL text as given, so they must be real identifiers such as the constants above.
	 */
	public static boolean deleteRow(Context context, String tableName, String colName, String rowID){
		SQLiteDatabase sqlDB = null;
		boolean retVal = true;
		try{
			// A new helper is created on every call; the database it opens is closed in the
			// finally block, so the connection does not outlive the call.
			AppDBHelper obj = new AppDBHelper(context);
			sqlDB = obj.getWritableDatabase();
			
			// the value is bound as an argument instead of being pasted into the SQL
			sqlDB.delete(tableName, colName + " =?", new String[]{rowID});
		}
		catch(Exception exp){
			retVal = false;
			Log.e("AppDBHelper", "Exception deleteRow Misc table: " + exp.getMessage(), exp);
		}
		finally
		{
			if(sqlDB != null)
				sqlDB.close();
		}
		return retVal;
	}

}
