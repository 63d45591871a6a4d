/*
 * Static helpers used across screens. A cached density bucket is filled on the first call from the
 * given activity and reused afterwards, so later arguments are ignored. Text shortening measures
 * with the view's own Paint. The dialog helpers build AlertDialogs from string resource ids. The
 * clipboard helpers branch on Build.VERSION.SDK_INT because the text-only service before API 11
 * and the ClipData service from API 11 on are different classes. The storage check turns the
 * external storage state into a boolean and, if asked, an alert.
 */
package com.dorrilia.mwg.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Environment;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.dorrilia.mwg.R;

public class AppUtils {

    // Density bucket
    private static int densityBucket = -1;
    private static String cachedText;


    /**
     * Returns a size chosen per screen density: 12 for low, 24 for high, and 16 for medium and for
     * every other density, including higher ones. The value -1 marks the cache as not yet filled.
     */
    public static int getDensityBucket(Activity p) {
        if (densityBucket != -1)
            return densityBucket;

        DisplayMetrics metrics = new DisplayMetrics();
        p.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Return the resolution
        switch (metrics.densityDpi) {

            // Low definition
            case DisplayMetrics.DENSITY_LOW:
                densityBucket = 12;
                break;

            // Medium definition
            case DisplayMetrics.DENSITY_MEDIUM:
                densityBucket = 16;
                break;

            // High definition
            case DisplayMetrics.DENSITY_HIGH:
                densityBucket = 24;
                break;

            default:
                densityBucket = 16;
        }

        return densityBucket;
    }


    /**
     * Returns the package's versionCode, or -1 when the package manager cannot find this package
     * name.
     */
    public static int getVersionCode(Context ctx) {
        int version;
        try {
            PackageInfo packageInfo = ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0);
            version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("ApplicationUtils", "Unable to get application version: "
                    + e.getMessage());
            version = -1;
        }
        return version;
    }

    /**
     * Reduce bookmark title/url according to the available size of its
     * containers.
     * 
     * @param textContainer
     *            Paint used to measure the title/url.
     * @param initialText
     *            Initial title/url without resizing.
     * @param mdescrWidth
     *            Max width of the description view.
     * @return Modified text title/url.
     */
    public static String ellipsize(Paint textContainer, String initialText, int mdescrWidth) {
        String newText = initialText;
        boolean changed = false;
        // Removes one trailing character per pass until the measured width fits, then appends
        // three dots. The dots are added after measuring, so they are not counted against the
        // width. Text that already fits comes back unchanged. When the width is negative, as it is
        // before the parent is measured, every character is removed and the result is just the
        // dots.
        while (textContainer.measureText(newText) > mdescrWidth) {
            if (newText.length() > 0) {
                newText = newText.substring(0, newText.length() - 1);
                changed = true;
            } else
                break;
        }
        if (changed) {
            // If the text has been ellipsized, add ellipsize char.
            newText += "...";
        }
        return newText;
    }

    /**
     * The OK button has a null listener, so pressing it only closes the dialog.
     */
    public static void showAlert(Context ctx, int title, int message) {
        new AlertDialog.Builder(ctx).setTitle(title).setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message).setPositiveButton(R.string.Commons_Ok, null).show();
    }

    /**
     * A cancelable yes/no dialog: only the yes button runs the caller's listener, and no just
     * dismisses.
     */
    public static void showConfirmDialog(Context ctx, int icon, int title, int msg,
                                         DialogInterface.OnClickListener positiveListener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setCancelable(true);
        dialog.setIcon(icon);
        dialog.setTitle(ctx.getResources().getString(title));
        dialog.setMessage(ctx.getResources().getString(msg));
        dialog.setInverseBackgroundForced(true);
        dialog.setPositiveButton(ctx.getResources().getString(R.string.Commons_Yes), positiveListener);
        dialog.setNegativeButton(ctx.getResources().getString(R.string.Commons_No), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    public static void showMessageDialog(Context ctx, int icon, String title, String msg) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        // Unlike the confirm dialog, this one cannot be cancelled with back, so OK is the only way
        // to close it.
        dialog.setCancelable(false);
        dialog.setIcon(icon);
        dialog.setTitle(title);
        dialog.setMessage(msg);
        dialog.setInverseBackgroundForced(true);
        dialog.setPositiveButton(ctx.getResources().getString(R.string.Commons_Ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Copy a text to the clipboard.
     * 
     * @param context
     *            Activity context needed for service access
     * @param text
     *            Text to copy.
     * @param toastmsg
     *            If not null or empty, display it as a toast message
     */
    public static void copyToClipboard(Context context, String text, String toastmsg) {
        // Below API 11 only the text-only android.text.ClipboardManager exists; from API 11 on,
        // the text is stored as a plain-text ClipData labelled CopyText.
        if (Build.VERSION.SDK_INT < 11) {
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                    context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData
                    .newPlainText("CopyText", text);
            clipboard.setPrimaryClip(clip);
        }

        if (toastmsg != null && toastmsg.length() > 0) {
            Toast.makeText(context, toastmsg, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean checkExternalStorage(Context ctx, boolean toast) {
        String state = Environment.getExternalStorageState();
        // Anything other than mounted, read-only mounts included, returns false; shared gets its
        // own message and every other state gets the no-card message.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            int errId = R.string.Commons_SDCardErrorTitle;
            int errMsg;
            if (state.equals(Environment.MEDIA_SHARED)) {// SD Card is shared to a PC through USB
                errMsg = R.string.Commons_SDCardErrorSDUnavailable;
            } else {// No SD card installed
                errMsg = R.string.Commons_SDCardErrorNoSDMsg;
            }
            // Despite its name, the flag shows a modal alert rather than a toast.
            if (toast) {
                AppUtils.showAlert(ctx, errId, errMsg);
            }

            return false;
        }

        return true;
    }

    /**
     * Returns an empty string when there is no text or no clip. On API 11 and later, the first
     * item's getText can be null when that item holds no text.
     */
    public static CharSequence getClipboardText(Context ctx) {
        CharSequence text = "";

        if (Build.VERSION.SDK_INT < 11) {
            ClipboardManager clipboard = (ClipboardManager) ctx
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard.hasText()) {
                text = clipboard.getText().toString();
            } else {
                text = "";
            }
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                    ctx.getSystemService(Context.CLIPBOARD_SERVICE);

            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                ClipData.Item item = clip.getItemAt(0);
                text = item.getText();
            }
        }

        return text;
    }
}
