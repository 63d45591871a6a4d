/*
 * Wraps a content provider's two tables and one preference flag in static helpers for an app
 * locker. Rows under APPS_URI hold one app each, keyed by package name, with a lock status, time
 * slots, a modified flag, and a daily time limit and time spent kept as text; reads turn the first
 * matching row into an AppInfo. The RAC_URI table holds server time, browse time and login profile
 * fields, read from its first row into a LoginProfile and updated with no selection.
 * setCurrentTime compares the stored and new server times and, when the day changes, zeroes every
 * app's time spent and clears the notified flag before storing the new time. Most methods catch
 * exceptions, log them and return null or false.
 */
package com.dorrilia.mwg.pc.applicationlocker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import com.dorrilia.mwg.pc.server.TimeUtil;
import com.dorrilia.mwg.provider.UriConstants;
import com.dorrilia.mwg.util.DebugLog;

public class AppsDatabase {
	
	static final private String TAG = AppsDatabase.class.getSimpleName();
	
	private static String[] pendingPackages = new String[2];
	
	/**
	 * Queries APPS_URI with selectionArgs as the single package name bound to "package_name = ?".
	 * columnNames must include all six columns read below, because getColumnIndexOrThrow throws
	 * for a missing one and the catch then yields null. Null also comes back for no match or any
	 * parse failure, and the finally closes the cursor on every path.
	 */
	public static AppInfo getAppStatusDetails(Context context, String[] columnNames, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(UriConstants.APPS_URI, columnNames, "package_name = ?", 
					selectionArgs, null);
			
			if (cursor == null || cursor.getCount() <= 0) {
				return null;
			}
			
			int packageIndex = cursor.getColumnIndexOrThrow("package_name");
			int statusIndex = cursor.getColumnIndexOrThrow("status");
			int timeSlotsIndex = cursor.getColumnIndexOrThrow("time_slots");
			int isModifiedIndex = cursor.getColumnIndexOrThrow("is_modified");
			
			int timeLimitIndex = cursor.getColumnIndexOrThrow("time_limit");
			int timeSpentIndex = cursor.getColumnIndexOrThrow("time_spent");
			
			// Only the first matching row is read; further rows with the same package name are
			// ignored.
			if (cursor.moveToFirst()) {
				AppInfo appStatus = new AppInfo();
				appStatus.packageName = cursor.getString(packageIndex);
				// locked is true only for status 0. isModified below is true only for
				// exactly 1.
				appStatus.locked = (cursor.getInt(statusIndex) == 0) ? true : false;
				// allowed is always the inverse of locked, so status 1 and, for example, status 2
				// both give an allowed app.
				appStatus.allowed = !appStatus.locked;
				appStatus.timeSlots = cursor.getString(timeSlotsIndex);
				appStatus.isModified = (cursor.getShort(isModifiedIndex) == 1) ? true : false;
				// Both numbers are stored as text; a null or non-numeric value makes
				// Long.parseLong throw, and the whole lookup then returns null rather than a
				// partial AppInfo.
				appStatus.timeLimit = Long.parseLong(cursor.getString(timeLimitIndex));
				appStatus.timeSpent = Long.parseLong(cursor.getString(timeSpentIndex));
				return appStatus;
			}
		} catch(Exception e) {
			DebugLog.logInfo(TAG + " - Exception occurred in AppsDatabase::getAppStatusDetails()", e.getMessage());
			Log.e(TAG + " - Exception occurred in AppsDatabase::getAppStatusDetails()",  "Exception occurred in AppsDatabase::getAppStatusDetails()", e);
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * No selection is given, so every app row gets is_modified set to the given value.
	 */
	public static void resetModifiedFlags(Context context, int isModified) {
		try {
			ContentValues values = new ContentValues();
			values.put("is_modified", isModified);
			
			context.getContentResolver().update(UriConstants.APPS_URI, values, null, null);
		} catch(Exception e) {
			Log.e(TAG + " - Exception occurred in AppsDatabase::resetLocallyModifiedStateofApps()::", e.getMessage(), e);
		}
	}
	
	/**
	 * Writes the same preference file and key that isRemoteViewNotified reads; commit writes
	 * synchronously before returning.
	 */
	public static void setRemoteViewNotified (Context context, boolean status) {
		SharedPreferences prefs = context.getSharedPreferences(AppsDatabase.class.getSimpleName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("remote_view_apps_notified", status);
		edit.commit();
	}
	
	/**
	 * Returns false once any non-null title is found in more than one row, issuing one
	 * hasDuplicateTitle query per row and stopping at the first duplicate. For titles a, b, a the
	 * first row already counts two matches, so the loop ends there. An empty table or a null
	 * cursor gives true. Provider exceptions are not caught here.
	 */
	public static boolean allTitlesUnique(Context context) {
		// Each stored title is looked up by itself; a null title would make the query unfiltered.
		Cursor cursor = context.getContentResolver().query(UriConstants.APPS_URI, new String[] {"title"}, null, null, null);
		boolean unique = true;
		if (cursor != null) {
			while (unique && cursor.moveToNext()) {
				unique = cursor.isNull(0) || !hasDuplicateTitle(context, cursor.getString(0));
			}
			cursor.close();
		}
		return unique;
	}
	
	/**
	 * selectionArgs[0] is the package name; it is bound in both the lookup and the update and also
	 * written as title and package_name. The row is read first so the stored time spent can be
	 * added to. Returns false when the package has no row or anything throws, and true otherwise,
	 * even when nothing is written.
	 */
	public static boolean setAppUsageTimeLimits4Day(Context context, Long timeLimit, Long deltaSpentTime, String[] selectionArgs) {
		try {
			AppInfo appStatus = AppsDatabase.getAppStatusDetails(context, AppLockManager.init(context).columnNames, selectionArgs);
			
			if (appStatus == null) { //Package not found
				return false;
			}
			
			ContentValues values = new ContentValues();
			values.put("title", selectionArgs[0]);
			values.put("package_name", selectionArgs[0]);
			
			if (timeLimit != null) {
				values.put("time_limit", timeLimit.toString());
			}
			
			// Time spent is only accumulated while it is below one day
			if(deltaSpentTime != null && appStatus.timeSpent < (24 * 3600 * 1000)) {
				// For example, a stored 86,399,000 ms plus a 5,000 ms delta stores 86,404,000.
				// Later deltas are then dropped until resetAppTimeSpent writes 0.
				deltaSpentTime = appStatus.timeSpent + deltaSpentTime;
				values.put("time_spent", deltaSpentTime.toString());
				
				// The recorded flag on AppLockManager is set only when time was actually added.
				AppLockManager.init(context).setAppTimeRecorded(true);
			}
			
			// When accumulation is skipped, deltaSpentTime still holds the passed delta, so a
			// non-null delta still runs the update, which then writes only title and package_name.
			if(timeLimit != null || deltaSpentTime != null) {
				context.getContentResolver().update(UriConstants.APPS_URI, values, "package_name = ?", selectionArgs);
			}
			
			return true;
		} catch(Exception e) {
			DebugLog.logInfo(TAG + " - Exception occurred in AppsDatabase::setAppUsageTimeLimits4Day()::", e.getMessage());
			Log.e(TAG + " - Exception occurred in AppsDatabase::setAppUsageTimeLimits4Day()::",  "Exception in AppsDatabase::setAppUsageTimeLimits4Day()::", e);
			return false;
		}
	}
	
	/**
	 * Counts rows whose title equals the argument and reports true only for more than one. A null
	 * title drops the selection, so every row is counted and any table with two or more rows gives
	 * true. Exceptions from the query propagate to the caller.
	 */
	public static boolean hasDuplicateTitle(Context context, String title) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query(UriConstants.APPS_URI, null,  ((title != null) ? "title = ?" : null) ,
				((title != null) ?  new String[] {title} : null), null);
		
		boolean isDuplicate = false;
		if(cursor != null) {
			isDuplicate = (cursor.getCount() > 1) ? true : false;
			cursor.close();
		}
		return isDuplicate;
	}
	
	/**
	 * Uses the package name as both title and package_name; time_limit and time_spent are not set
	 * here. True means insert returned without throwing; its returned Uri is not checked.
	 */
	public static boolean insertAppEntry(Context context, String packageName, int status, String timeSlots, int isModified) {
		try {
			ContentValues values = new ContentValues();
			values.put("title", packageName);
			values.put("package_name", packageName);
			values.put("status", status);
			values.put("time_slots", timeSlots);
			values.put("is_modified", isModified);
			
			context.getContentResolver().insert(UriConstants.APPS_URI, values);
			
			return true;
		} catch (Exception e) {
			Log.e(TAG + " - Exception occurred in AppsDatabase::insertAppEntry()::", e.getMessage(), e);
			return false;
		}
	}
	
	/**
	 * Rows are matched by packageName[0], while title is written into both title and package_name,
	 * so a different title changes the row's key. True is returned even when no row matched.
	 */
	public static boolean updateAppStatus(Context context, String title, int status, String timeSlots, int isModified, String[] packageName) {	
		try {
			ContentValues values = new ContentValues();
			values.put("title", title);
			values.put("package_name", title);
			values.put("status", status);
			values.put("time_slots", timeSlots);
			values.put("is_modified", isModified);
			
			context.getContentResolver().update(UriConstants.APPS_URI, values, "package_name = ?", packageName);
			
			return true;
		} catch(Exception e) {
			DebugLog.logInfo(TAG + " - Exception occurred in AppsDatabase::updateAppStatus()::", e.getMessage());
			Log.e(TAG + " - Exception occurred in AppsDatabase::updateAppStatus()::",  "Exception in AppsDatabase::updateAppStatus()::", e);
			return false;
		}
	}
	
	
	/**
	 * 
	 * @param context Context of the calling class
	 * @param serverTimeString Server Time in String and Server Zone ID in String separated by _sep_
	 * @param browseTime Browse time
	 * @param isInitialAppsStoredToServer Whether 'apps' have been stored at server side or not
	 * @param isFirstTime Whether it is the first time user is using the application
	 * @param userSubscription Subscription state of the user
	 * @param loginId Login id of the user
	 * @param userName Name of the user
	 * @param regKey Registration key
	 * @param deviceID Device id
	 * @return true if updated successfully false otherwise
	 */
	public static boolean updateRACMiscEntry(Context context, String serverTimeString, Long browseTime, Integer isInitialAppsStoredToServer, 
			Integer isFirstTime, Integer userSubscription, String loginId, String userName, String regKey, String deviceID) {
		try {
			// Only non-null arguments become columns, so passing null for a field leaves its
			// stored value as it is.
			ContentValues values = new ContentValues();
			
			if(serverTimeString != null) {
				values.put("server_time_string", serverTimeString);
			}
			
			if(browseTime != null) {
				values.put("browse_time", browseTime);
			}
			
			if(isInitialAppsStoredToServer != null) {
				values.put("initial_apps_uploaded_to_server", isInitialAppsStoredToServer);
			}
			
			if(isFirstTime != null) {
				values.put("is_first_time", isFirstTime);
			}
			
			if(userSubscription != null) {
				values.put("user_subscription", userSubscription);
			}
			
			if(loginId != null) {
				values.put("login_id", loginId);
			}
			
			if(userName != null) {
				values.put("user_name", userName);
			}
			
			if(regKey != null) {
				values.put("reg_key", regKey);
			}
			
			if(deviceID != null) {
				values.put("device_id", deviceID);
			}
			
			// With no selection every row of the RAC table receives these values.
			context.getContentResolver().update(UriConstants.RAC_URI, values, null, null);
			
			return true;
		} catch(Exception e) {
			Log.e(TAG + " - Exception occurred in AppsDatabase::updateRACMiscEntry()::",  "Exception in AppsDatabase::updateRACMiscEntry()::", e);
			return false;
		}
	}
	
	/**
	 * Retrieves the details like userSubscription, userName, loginId, regKey and browseTime
	 * @param context Context of the calling class
	 * @param columnNames Names of the columns to be read from the table
	 * @param selectionArgs Not used
	 * @return LoginProfile containing the retrieved details
	 */
	public static LoginProfile getRACMiscDetails(Context context, String[] columnNames, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(UriConstants.RAC_URI, columnNames, null, null, null);
			
			if (cursor == null || cursor.getCount() <= 0) {
				return null;
			}
			
			// getColumnIndex returns -1 for a column missing from the projection, so callers may
			// request any subset; fields for absent columns keep the values a new LoginProfile
			// starts with.
			int serverTimeIndex = cursor.getColumnIndex("server_time_string");
			int browseTimeIndex = cursor.getColumnIndex("browse_time");
			int isFirstTimeIndex = cursor.getColumnIndex("is_first_time");
			int asUploadedIndex = cursor.getColumnIndex("initial_apps_uploaded_to_server");
			
			int userSubscriptionIndex = cursor.getColumnIndex("user_subscription");
			int loginIdIndex = cursor.getColumnIndex("login_id");
			int userNameIndex = cursor.getColumnIndex("user_name");
			int regKeyIndex = cursor.getColumnIndex("reg_key");
			int deviceIDIndex = cursor.getColumnIndex("device_id");
			
			if (cursor.moveToFirst()) {
				LoginProfile mProfile = new LoginProfile();
				
				if(serverTimeIndex != -1) {
					mProfile.serverTimeString = cursor.getString(serverTimeIndex);
				}
				
				if(browseTimeIndex != -1) {
					mProfile.browseTime = cursor.getLong(browseTimeIndex);
				}
				
				if(isFirstTimeIndex != -1) {
					mProfile.isFirstTime = cursor.getInt(isFirstTimeIndex);
				}
				
				if(asUploadedIndex != -1) {
					mProfile.initialAppsUploaded = cursor.getInt(asUploadedIndex);
				}
				
				if(userSubscriptionIndex != -1) {
					mProfile.userSubscription = cursor.getInt(userSubscriptionIndex);
				}
				
				if(loginIdIndex != -1) {
					mProfile.loginId = cursor.getString(loginIdIndex);
				}
				
				if(userNameIndex != -1) {
					mProfile.userName = cursor.getString(userNameIndex);
				}
				
				if(regKeyIndex != -1) {
					mProfile.regKey = cursor.getString(regKeyIndex);
				}
				
				if(deviceIDIndex != -1) {
					mProfile.deviceId = cursor.getString(deviceIDIndex);
				}
				
				return mProfile;
			}
		} catch(Exception e) {
			Log.e(TAG + " - Exception occurred in AppsDatabase::getRACMiscDetails()",  "Exception occurred in AppsDatabase::getRACMiscDetails()", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	
	/**
	 * Zeroes time_spent for every app row, which lets setAppUsageTimeLimits4Day accumulate again
	 * after a row has reached one day.
	 */
	public static void resetAppTimeSpent(Context mContext) {
		try {
			ContentValues values = new ContentValues();
			// Written as the text "0" to match the string form that getAppStatusDetails parses.
			values.put("time_spent", "0");
			mContext.getContentResolver().update(UriConstants.APPS_URI, values, null,null);
		} catch(Exception e) {
			Log.e(TAG + " - Exception occurred in AppsDatabase::resetAppTimeSpent()::", e.getMessage(), e);
		}
	}
	
	/**
	 * mTime is expected as a millisecond count and a zone id joined by "_sep_", the form split
	 * here for both the stored and the new value. The split and both parses run outside the try,
	 * so a null mTime or an unparsable count throws to the caller. A stored "0", as written by
	 * insertRACMiscEntry, splits into one part, so the first call only stores mTime.
	 */
	public static void setCurrentTime(Context context, String mTime) {
		String currentTime = AppsDatabase.getCurrentTime(context);
		String[] mTimeZone = (currentTime != null) ? currentTime.split("_sep_") : null;
		String[] timeZone = mTime.split("_sep_");
		
		DebugLog.logInfo(TAG, "NewServerTime_Zone: " + timeZone + " - " + "CurrentTime_Zone: " + mTimeZone);
		if(mTimeZone != null && mTimeZone.length == 2) {
			int daySnap1 = TimeUtil.getDayOfWeek(Long.parseLong(mTimeZone[0]), mTimeZone[1]);
			int daySnap2 = TimeUtil.getDayOfWeek(Long.parseLong(timeZone[0]), timeZone[1]);
			// The reset runs only when the two values from TimeUtil.getDayOfWeek differ; equal
			// values leave time spent and the flag untouched. Both resets happen before the new
			// time is stored.
			if(daySnap1 != daySnap2) {//If new day just started
				resetAppTimeSpent(context);
				// Setting false here makes isRemoteViewNotified report false until
				// setRemoteViewNotified is called with true.
				setRemoteViewNotified(context, false);
			}
		}
		
		try {
			ContentValues values = new ContentValues();
			if (mTime != null) {
				values.put("server_time_string", mTime);
			
				context.getContentResolver().update(UriConstants.RAC_URI, values, null, null);
			}
		} catch (Exception e) {
			Log.e(TAG + " - Exception occurred in AppsDatabase::setCurrentTime()::", e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the first RAC row's server_time_string, or null for an empty table or any exception;
	 * setCurrentTime uses it as the previous time.
	 */
	public static String getCurrentTime(Context mContext) {
		Cursor cursor = null;
		try {
			String[] columns = new String[] { "server_time_string" };
			cursor = mContext.getContentResolver().query(UriConstants.RAC_URI, columns, null, null, null);
			if(cursor == null || cursor.getCount() <= 0) {
				return null;
			}
			
			int packageIndex = cursor.getColumnIndexOrThrow("server_time_string");
			if(cursor.moveToFirst()) {
				return cursor.getString(packageIndex);
			}
		} catch(Exception e) {
			DebugLog.logInfo(TAG + " - Exception occurred in AppsDatabase::getCurrentTime()", Log.getStackTraceString(e));
			Log.e(TAG + " - Exception occurred in AppsDatabase::getCurrentTime()",  "Exception occurred in AppsDatabase::getCurrentTime()", e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Defaults to true when the key has never been written, so a fresh install reads as already
	 * notified.
	 */
	public static boolean isRemoteViewNotified (Context context) {
		SharedPreferences prefs = context.getSharedPreferences(AppsDatabase.class.getSimpleName(), Context.MODE_PRIVATE);
		return prefs.getBoolean("remote_view_apps_notified", true);
	}
	/**
	 * 
	 * @param context Context of the calling class
	 * @return true if inserted successfully false otherwise
	 */
	public static boolean insertRACMiscEntry(Context context) {
		// browse_time -1 and is_first_time 1 mark the defaults. server_time_string "0" lacks
		// "_sep_", which keeps setCurrentTime from comparing days.
		try {
			// Login fields start as empty strings, not null, so getRACMiscDetails returns "" for
			// them until updateRACMiscEntry writes values. True means insert returned without
			// throwing.
			ContentValues values = new ContentValues();
			values.put("server_time", 0);
			values.put("server_time_string", "0");
			values.put("browse_time", -1);
			values.put("initial_apps_uploaded_to_server", 0);
			values.put("is_first_time", 1);
			
			values.put("user_subscription", 0);
			values.put("login_id", "");
			values.put("user_name", "");
			values.put("reg_key", "");
			values.put("device_id", "");
			
			context.getContentResolver().insert(UriConstants.RAC_URI, values);
			
			return true;
		} catch (Exception e) {
			Log.e(TAG, "Exception occurred in AppsDatabase::insertRACMiscEntry()::", e);
			return false;
		}
	}
}
