// Stand-in for the obfuscated permission request class of the nabinbhandari Android Permissions
// library (com.nabinbhandari.android.permissions.b, with its options class b.a), written for this
// project from its callers: calls the handler when every permission is granted, otherwise asks
// the activity to request them.
package com.nabinbhandari.android.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class b {
    private static final int REQUEST_CODE = 6739;

    /** Texts of the rationale and settings dialogs. */
    public static class a {
        private String settingsText;
        private String rationaleDialogTitle;
        private String settingsDialogTitle;
        private String settingsMessage;

        public a a(String settingsText) {
            this.settingsText = settingsText;
            return this;
        }

        public a b(String rationaleDialogTitle) {
            this.rationaleDialogTitle = rationaleDialogTitle;
            return this;
        }

        public a c(String settingsDialogTitle) {
            this.settingsDialogTitle = settingsDialogTitle;
            return this;
        }

        public a d(String settingsMessage) {
            this.settingsMessage = settingsMessage;
            return this;
        }
    }

    /**
     * Calls handler.a() when all permissions are already granted; otherwise, when the context is
     * an Activity, requests the missing ones from the user.
     */
    public static void a(Context context, String[] permissions, String rationale, a options,
            com.nabinbhandari.android.permissions.a handler) {
        boolean allGranted = true;
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }
        if (allGranted) {
            handler.a();
        } else if (context instanceof Activity) {
            ((Activity) context).requestPermissions(permissions, REQUEST_CODE);
        }
    }
}
