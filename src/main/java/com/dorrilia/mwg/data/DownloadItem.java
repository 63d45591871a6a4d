package com.dorrilia.mwg.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.URLUtil;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.event.EventDispatcher;
import com.dorrilia.mwg.util.DownloadStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One download, run on its own thread into the DownloadStorage folder. Progress and the end are
 * sent through EventDispatcher on the main thread.
 */
public class DownloadItem implements Runnable {

    public static final String EVT_DOWNLOAD_ON_PROGRESS = "EVT_DOWNLOAD_ON_PROGRESS";
    public static final String EVT_DOWNLOAD_ON_FINISHED = "EVT_DOWNLOAD_ON_FINISHED";

    private static int notificationId = 1;

    private Context context;
    private String url;
    private String fileName;
    private volatile int progress = 0;
    private volatile boolean aborted = false;
    private volatile boolean finished = false;
    private volatile String errorMessage = null;
    private Handler handler;

    public DownloadItem(Context context, String url) {
        this.context = context.getApplicationContext();
        this.url = url;
        this.fileName = URLUtil.guessFileName(url, null, null);
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void startDownload() {
        new Thread(this).start();
    }

    public void abort() {
        aborted = true;
    }

    public boolean isAborted() {
        return aborted;
    }

    /**
     * @return True once the download thread has ended, whether it succeeded, failed or was
     *         aborted.
     */
    public boolean isFinished() {
        return finished;
    }

    /**
     * @return The progress in percent, 0 to 100.
     */
    public int getProgress() {
        return progress;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * @return Why the download failed, or null when it succeeded.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new Exception("HTTP " + status + " " + connection.getResponseMessage());
            }
            long length = connection.getContentLength();
            File file = new File(DownloadStorage.getDownloadDirectory(), fileName);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                int read;
                while (!aborted && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    if (length > 0) {
                        setProgress((int) (done * 100 / length));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (!aborted) {
                setProgress(100);
            }
        } catch (Exception e) {
            Log.w("DownloadItem", "Download of " + url + " failed", e);
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        finished = true;
        if (!aborted) {
            handler.post(new Runnable() {
                public void run() {
                    showNotification();
                    EventDispatcher.getInstance().dispatchEvent(EVT_DOWNLOAD_ON_FINISHED, DownloadItem.this);
                }
            });
        }
    }

    private void setProgress(int value) {
        if (value != progress) {
            progress = value;
            handler.post(new Runnable() {
                public void run() {
                    EventDispatcher.getInstance().dispatchEvent(EVT_DOWNLOAD_ON_PROGRESS, DownloadItem.this);
                }
            });
        }
    }

    /**
     * Posts the outcome on the channel MPCBrowserMain creates (id from the Browserpkg string).
     */
    @SuppressWarnings("deprecation")
    private void showNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            builder = new Notification.Builder(context, context.getString(R.string.Browserpkg));
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(fileName)
                .setContentText(errorMessage == null ? context.getString(R.string.Main_DownloadFinishedMsg)
                        : context.getString(R.string.Main_DownloadErrorMsg, errorMessage))
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(notificationId++, builder.build());
    }
}
