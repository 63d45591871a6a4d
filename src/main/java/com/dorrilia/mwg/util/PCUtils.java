/*
 * Static helpers keep key-value settings in a Properties file on external storage; each write
 * reloads the whole file, sets one key and stores everything back. Instance helpers work through
 * the Context given to the constructor: toasts, a running-service check, a SHA-256 hex digest and
 * the registration id from shared preferences. The static helpers reach the app through
 * TopApplication.getInstance(), which has to return the running application before this class is
 * first used.
 */
package com.dorrilia.mwg.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.pc.applicationlocker.TopApplication;
import com.dorrilia.mwg.pc.server.ServerClient;
import com.dorrilia.mwg.pc.ui.PCLoginActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Properties;

public class PCUtils {

  Context context;
  /**
   * Built when the class loads, from the external storage root and the properties_file_name
   * string, so TopApplication's instance must already exist then.
   */
  public static final String PROPERTIES_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
      + TopApplication.getInstance().getString(R.string.properties_file_name);
  private static final String TAG = "PCUtils";

  public PCUtils(Context context) {
    super();
    this.context = context;
  }

  public static void saveProperty(String key, String value) {
    Properties properties = null;
    try {
      // A missing or unreadable file gives null, and the write then starts from an empty set
      // holding only this key.
      properties = loadProperties();

      if (properties == null) {
        properties = new Properties();
      }
      // Opening the stream truncates the file, so store rewrites every loaded key plus the new
      // one; any failure is logged and swallowed.
      try (FileOutputStream fis = new FileOutputStream(PROPERTIES_PATH)) {
        properties.setProperty(key, value);
        properties.store(fis, null);
      }
    } catch (Exception e) {
      Log.e(TAG, "Exception ::", e);
      e.printStackTrace();
    }

  }

  public static boolean isNetworkConnected() {
    ConnectivityManager conMgr = (ConnectivityManager) TopApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = conMgr.getActiveNetworkInfo();
    return info != null && info.isConnected();
  }

  /**
   * Returns null when the file cannot be read or the key is absent.
   */
  public static String readProperty(String key) {
    String value = null;
    Properties properties = null;
    properties = loadProperties();

    if (properties != null) {
      value = properties.getProperty(key);
    }
    return value;

  }

  public static void exportSettings() {

    ServerClient serverClient = new ServerClient(TopApplication.getInstance());

    ArrayList blockedApps = new ArrayList();

    // The payload is built from an empty app list with all four flags false, then sent through
    // updateAppsStatusToServer.
    String uploadData = serverClient.buildAppsPayload(blockedApps, false, false, false, false);

    serverClient.updateAppsStatusToServer(uploadData);
  }
  
  /**
   * Returns 0 when the package info cannot be found.
   */
  public static int getVersionCode() {
    int v = 0;
    try {
      v = TopApplication.getInstance().getPackageManager().getPackageInfo(TopApplication.getInstance().getPackageName(), 0).versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return v;
    
  }
  /**
   * Returns null instead of throwing on any failure, which both callers treat as no stored
   * settings.
   */
  private static Properties loadProperties() {
    Properties properties = null;
    try (FileInputStream fis = new FileInputStream(PROPERTIES_PATH)) {
      properties = new Properties();
      properties.load(fis);
    } catch (Exception e) {
      Log.e(TAG, "Exception is ::", e);
      e.printStackTrace();
      return null;
    }
    return properties;
  }

  /**
   * The preferences file is named after PCLoginActivity's simple class name.
   */
  private SharedPreferences getPreferences() {
    return context.getSharedPreferences(PCLoginActivity.class.getSimpleName(), Context.MODE_PRIVATE);
  }

  public String getStackTraceString(Exception e) {
    StringWriter sw = new StringWriter();
    e.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  public void showToast(String text) {
    Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
    toast.setGravity(Gravity.CENTER, 10, 10);
    toast.show();
  }

  public boolean isServiceRunning() {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      // Matching is by suffix, so any running service whose class name ends with AppBlockService
      // counts.
      if (service.service.getClassName().endsWith("AppBlockService")) {
        return true;
      }
    }
    return false;
  }

  public String sha256(String base) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      try {
        digest.update(base.getBytes("UTF-8"));
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
      byte[] hash = digest.digest();
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < hash.length; i++) {
        // Masking with 0xff maps a negative byte into 0 to 255, so byte -1 gives "ff"; a one-digit
        // result such as "a" is padded to "0a", which makes the output always 64 lowercase hex
        // characters.
        String hex = Integer.toHexString(0xff & hash[i]);
        if (hex.length() == 1)
          hexString.append('0');
        hexString.append(hex);
      }
      return hexString.toString();
    } catch (NoSuchAlgorithmException e) {
      // SHA-256 is an algorithm every Java platform must provide, so this branch only wraps the
      // checked exception.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the stored registration_id, or "" when it is missing or reading fails; a failure is
   * only logged.
   */
  public String getRegistrationId() {
    String registrationId = "";
    try {
      final SharedPreferences prefs = getPreferences();
      registrationId = prefs.getString("registration_id", "");
      if (TextUtils.isEmpty(registrationId)) {
        Log.i(TAG, "Registration not found.");
      }

    } catch (Exception e) {
      Log.e(TAG, "Exception getRegistrationId: " + e.getMessage());
    }
    return registrationId;
  }

}
