// Stand-in for the obfuscated permission handler class of the nabinbhandari Android Permissions
// library (com.nabinbhandari.android.permissions.a), written for this project from its callers.
package com.nabinbhandari.android.permissions;

public abstract class a {

    /** Called when all requested permissions are granted. */
    public abstract void a();
}
