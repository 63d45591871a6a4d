// Stand-in for the support library's obfuscated AppCompat activity class (android.support.v7.app.c),
// written for this project from its callers: a plain framework Activity whose g() hands out the
// framework action bar wrapped in android.support.v7.app.a.
package android.support.v7.app;

import android.app.Activity;
import android.app.ActionBar;

public class c extends Activity {

    /**
     * Returns the action bar of this activity, or null when the theme gives it none.
     */
    public a g() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new a(actionBar);
    }
}
