/*
 * Exposes the two tables to content resolvers through two fixed URIs, picking the table by exact
 * equality with UriConstants.APPS_URI or RAC_URI. A URI with a row ID appended, such as the ones
 * insert returns, matches neither. Each write opens a writable connection and runs in a
 * transaction that commits only after its SQL step succeeds. Observers of the URI are notified in
 * a finally block, so they are told even when nothing was written. Reads go through one readable
 * connection that is opened in onCreate and kept for the provider's lifetime.
 */
package com.dorrilia.mwg.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

public class AppProvider extends ContentProvider {
	
	private AppDBHelper dbHelper = null;
	/**
	 * Set once in onCreate and shared by every query call.
	 */
	private SQLiteDatabase readableDb = null;
	
	/* (non-Javadoc)
	 * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int retVal = 0;
		// For an unmatched URI the early return still runs the finally block, which ends the
		// transaction without marking it successful, so nothing is committed and 0 is returned.
		SQLiteDatabase writableDb = dbHelper.getWritableDatabase();
		writableDb.beginTransaction();
		try{
		if(uri.equals(UriConstants.APPS_URI)){
		retVal = writableDb.delete(AppDBHelper.APPS_TABLE_NAME, selection, selectionArgs);
		}
		else if(uri.equals(UriConstants.RAC_URI)){
		retVal = writableDb.delete(AppDBHelper.RAC_MISC_TABLE_NAME, selection, selectionArgs);
		}
		else{
		return 0;
		}
		writableDb.setTransactionSuccessful();
		}
		finally
		{
			writableDb.endTransaction();
			getContext().getContentResolver().notifyChange(uri,null);
		}
		return retVal;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public String getType(Uri uri) {
		return null;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(Uri uri, ContentValues contentValues) {
		// Stays null when the URI matches neither table.
		Uri retVal = null;
		SQLiteDatabase writableDb = dbHelper.getWritableDatabase();
		writableDb.beginTransaction();
		try{
			if(uri.equals(UriConstants.APPS_URI)){
				long rowID = writableDb.insertOrThrow(AppDBHelper.APPS_TABLE_NAME, null, contentValues);
				writableDb.setTransactionSuccessful();
				retVal = Uri.withAppendedPath(UriConstants.APPS_URI, String.valueOf(rowID));	
			}
			else if(uri.equals(UriConstants.RAC_URI)){
				long rowID = writableDb.insertOrThrow(AppDBHelper.RAC_MISC_TABLE_NAME, null, contentValues);
				writableDb.setTransactionSuccessful();
				retVal = Uri.withAppendedPath(UriConstants.RAC_URI, String.valueOf(rowID));	
			}
			}
			finally
			{
				writableDb.endTransaction();
				getContext().getContentResolver().notifyChange(uri,null);
			}
		return retVal;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		dbHelper = new AppDBHelper(getContext());
		// Opening the readable connection here creates or upgrades the database on first use, and
		// query relies on readableDb having been set.
		readableDb = dbHelper.getReadableDatabase();
		return false;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		try{
			if(uri.equals(UriConstants.APPS_URI)){
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(AppDBHelper.APPS_TABLE_NAME);
			// selection and selectionArgs are passed straight through with no grouping, so callers
			// bind their values through selectionArgs.
			cursor = builder.query(readableDb, projection, selection, selectionArgs, null, null, sortOrder);
			}
			else if(uri.equals(UriConstants.RAC_URI)){
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables(AppDBHelper.RAC_MISC_TABLE_NAME);
			cursor = builder.query(readableDb, projection, selection, selectionArgs, null, null, sortOrder);
			}
			
		}
		catch(Exception exp){
			// Any exception is logged and swallowed, and the caller receives null, the same result
			// as for an unmatched URI.
			Log.e("Exception in AppProvider::query()", "Exception in AppProvider::query()",exp );
		}
		return cursor;
	}

	/* (non-Javadoc)
	 * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(Uri uri, ContentValues contentValues, String selection,
			String[] selectionArgs) {
		
		int retVal = 0;
		
		// Follows the same pattern as delete: an unmatched URI returns 0 with the transaction left
		// uncommitted, and observers are still notified.
		SQLiteDatabase writableDb = dbHelper.getWritableDatabase();
		writableDb.beginTransaction();
		try{
			if(uri.equals(UriConstants.APPS_URI)){
				retVal = writableDb.update(AppDBHelper.APPS_TABLE_NAME, contentValues, selection, selectionArgs);
			}
			else if(uri.equals(UriConstants.RAC_URI)){
				retVal = writableDb.update(AppDBHelper.RAC_MISC_TABLE_NAME, contentValues, selection, selectionArgs);
			}
			else{
				return 0;
			}
			writableDb.setTransactionSuccessful();
			
		}
		finally
		{
			writableDb.endTransaction();
			getContext().getContentResolver().notifyChange(uri,null);
		}
		return retVal;
	}

}
