// Stand-in for the permission handler of the nabinbhandari Android Permissions library
// (com.nabinbhandari.android.permissions.PermissionHandler), written for this project from its
// callers.
package com.nabinbhandari.android.permissions;

/**
 * Only onGranted here; the library also has onDenied.
 */
public abstract class PermissionHandler {

    /** Called when all requested permissions are granted. */
    public abstract void onGranted();
}
