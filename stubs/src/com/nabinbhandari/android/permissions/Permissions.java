// Stand-in for the permission request class of the nabinbhandari Android Permissions library
// (com.nabinbhandari.android.permissions.Permissions, with its Options), written for this project
// from its callers: calls the handler when every permission is granted, otherwise asks the
// activity to request them.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class Permissions {
    private static final int REQUEST_CODE = 6739;

    /** Texts of the rationale and settings dialogs. */
    public static class Options {
        /**
         * These are stored but never read here; the library shows them in its dialogs.
         */
        private String settingsText;
        private String rationaleDialogTitle;
        private String settingsDialogTitle;
        private String settingsDialogMessage;

        public Options setSettingsText(String settingsText) {
            this.settingsText = settingsText;
            return this;
        }

        public Options setRationaleDialogTitle(String rationaleDialogTitle) {
            this.rationaleDialogTitle = rationaleDialogTitle;
            return this;
        }

        public Options setSettingsDialogTitle(String settingsDialogTitle) {
            this.settingsDialogTitle = settingsDialogTitle;
            return this;
        }

        public Options setSettingsDialogMessage(String settingsDialogMessage) {
            this.settingsDialogMessage = settingsDialogMessage;
            return this;
        }
    }

    /**
     * Calls handler.onGranted() when all permissions are already granted; otherwise, when the
     * context is an Activity, requests the missing ones from the user.
     */
    public static void check(Context context, String[] permissions, String rationale, Options options,
            PermissionHandler handler) {
        boolean allGranted = true;
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        // Rationale and options go unused, a non-Activity context does nothing, and the handler is
        // not called after the user answers, unlike the library.
        if (allGranted) {
            handler.onGranted();
        } else if (context instanceof Activity) {
            ((Activity) context).requestPermissions(permissions, REQUEST_CODE);
        }
    }
}
