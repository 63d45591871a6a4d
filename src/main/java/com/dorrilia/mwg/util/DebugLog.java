/*
 * Debug logging to files on external storage, plus a crash handler and a small properties file
 * that holds a device id. logInfo, logResponse and logHttpHeaders first check the Enable_log flag
 * in TopApplication's Enable_debug_log preferences. Each then writes both to logcat and, through
 * appendLog, to the shared log file. As an uncaught-exception handler, the class writes the full
 * trace to a separate error file, then logs the cause and each stack frame through logInfo, which
 * is subject to the same flag. All paths are fixed when the class loads.
 */
package com.dorrilia.mwg.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dorrilia.mwg.pc.applicationlocker.TopApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Properties;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;

public class DebugLog implements Thread.UncaughtExceptionHandler {

    public static final String logFilePath      = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mobilewebguard.log";
    private static final String errorLogPath     = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mobilewebguard_error.log";
    private static final String propertiesPath   = Environment.getExternalStorageDirectory().getAbsolutePath() + "/mobilewebguard.properties";
    /**
     * String.matches needs the whole header name to match one alternative, ignoring case, so only
     * these exact names are masked, not names that merely contain them.
     */
    private static final String secretHeaders    = "(?i)Authorization|Cookie|Set-Cookie|FFI-Password|FFI-Authenticate|FFI-Validate|FFI-Register"; // values kept out of the log

    public static boolean       lastWriteOk      = true;        // false after a line was appended to the log, true after the log was truncated
    private static String       androidRelease   = Build.VERSION.RELEASE;

    /**
     * Reads DEVICE_ID and trims it. A missing file, a missing key (null then reaches trim) or any
     * read error is printed and yields null.
     */
    public static String readDeviceId() {

        final Properties props = new Properties();
        try (FileInputStream fis = new FileInputStream(propertiesPath)) {
            props.load(fis);
            String val = props.getProperty("DEVICE_ID");
            return val.trim();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Replaces the whole properties file with this single line, so any other keys are lost. The id
     * is written raw, without the escaping Properties.store would add.
     */
    public static void writeDeviceId(String id) {

        final String setID = "DEVICE_ID=" + id; // assign device id
        try (FileOutputStream out = new FileOutputStream(propertiesPath, false)) {
            out.write(setID.getBytes());

            out.flush();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void logInfo(final String title, final String value) {
        // If reading the flag throws, the error is logged and the method goes on to write as if
        // logging were enabled.
        try {
            boolean defVal = false;
            final SharedPreferences prefs = TopApplication.getInstance().getSharedPreferences("Enable_debug_log", Context.MODE_PRIVATE);
            if (!prefs.getBoolean("Enable_log", defVal)) {return;}
        }catch(Exception e){Log.e("Inside logInfo(String title, String value)", "::In logInfo(String title, String value)::", e );}
        // A null or empty title or value writes nothing.
        if(!TextUtils.isEmpty(title)&& !TextUtils.isEmpty(value)) {
            Log.i(androidRelease + " :-: " + timestamp() + " :-: " + title, value);
            appendLog(timestamp() + ":- " + title, value);
        }
    }

    /**
     * Unlike logInfo, an exception while reading the flag ends the whole call. response may be
     * empty, but tag, exception and stack trace must all be non-empty or nothing is written.
     */
    public static void logResponse(String tag, String response, String exception, String stackTrace){
        try{

            boolean defVal = false;
            final SharedPreferences prefs = TopApplication.getInstance().getSharedPreferences("Enable_debug_log", Context.MODE_PRIVATE);
            if (!prefs.getBoolean("Enable_log", defVal)) {return;}

            if(!TextUtils.isEmpty(tag) && !TextUtils.isEmpty(exception) && !TextUtils.isEmpty(stackTrace)){
                Log.i(androidRelease + " :-: " + timestamp() + " :-: " + tag, "Response: "+response+"\nExeption: "+exception+"\nStackTrace :"+stackTrace);
                appendLog(timestamp() + " - " + androidRelease + " - " + tag, "Response: "+response+"\n Exception: "+exception+"\n Stacktrace: "+stackTrace );
            }
        }catch (Exception e){Log.e("","",e);}
    }

    /**
     * Opens the error file without append, so each crash replaces the previous trace; if the file
     * cannot be opened, the trace is only printed.
     */
    private static void writeStackTrace(Throwable ex) {

        PrintWriter w;

        try {
            w = new PrintWriter(errorLogPath);
            ex.printStackTrace(w);
            w.flush();
            w.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }


    public static void logHttpHeaders(final HttpRequest request, final HttpResponse response) {

        try {
            boolean defVal = false;
            final SharedPreferences prefs = TopApplication.getInstance().getSharedPreferences("Enable_debug_log", Context.MODE_PRIVATE);
            if (!prefs.getBoolean("Enable_log", defVal)) {return;}
        } catch (Exception e){
            Log.e("logHttpHeaders(HttpRequest request, HttpResponse response)", "::logHttpHeaders(HttpRequest request, HttpResponse response)::", e);
        }

        // Each header line goes through logInfo, which checks the flag again; values of names
        // matching secretHeaders are replaced by four asterisks.
        for (final Header header : request.getAllHeaders()) {
            logInfo("REQUEST: ", "Name: " + header.getName() + " Value: " + headerValue(header) + "\n");
        }

        Header[] headers = response.getAllHeaders();
        for (final Header header : headers) {
            logInfo("RESPONSE: ", "Name: " + header.getName() + " Value: " + headerValue(header) + "\n");
        }
    }

    private static String headerValue(Header header) {
        return header.getName().matches(secretHeaders) ? "****" : header.getValue();
    }

    /**
     * Opening without append empties the file; lastWriteOk becomes true only when this succeeds.
     */
    public static void truncateFile(String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            String Text = new String();
            out.write(Text.getBytes());

            out.flush();

            lastWriteOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void appendLog(String title, String value) {

        // The second argument opens the file in append mode, so each call adds one line after the
        // existing content.
        try (FileOutputStream out = new FileOutputStream(logFilePath, true)) {
            out.write((title + " | " + value + "\n").getBytes());

            out.flush();
            lastWriteOk = false;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the file is missing or cannot be deleted, or when anything throws.
     */
    public static boolean deleteLogFile() {
     try {
    	 	File mfile=new File(logFilePath);
         return mfile.delete();
 
     }catch(Exception e) {
         return false;
     }

    }

    private static String timestamp() {
        final Calendar c = Calendar.getInstance();
        // A single S prints milliseconds without zero padding, so 5 ms appears as .5 and 50 ms as
        // .50.
        final String dateformat = "yyyy-MM-dd HH:mm:ss.S";
        final SimpleDateFormat df = new SimpleDateFormat(dateformat);
        return df.format(c.getTime()).toString();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {

        writeStackTrace(e);
        // The message comes from the cause when there is one, but the frames logged below are
        // still those of the outer exception.
        Throwable cause = e.getCause() != null ? e.getCause() : e;
        logInfo(thread.getName(), cause.getLocalizedMessage());
        for(StackTraceElement trace : e.getStackTrace()){
            logInfo(trace.getClassName()+"::"+trace.getMethodName(), " -> "+trace.getLineNumber());
        }

    }
}
