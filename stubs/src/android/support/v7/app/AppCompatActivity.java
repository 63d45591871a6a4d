// Stand-in for the support library's AppCompatActivity, written for this project from its
// callers: a plain framework Activity whose getSupportActionBar() hands out the framework action
// bar wrapped in android.support.v7.app.ActionBar.
package android.support.v7.app;

import android.app.Activity;

/**
 * No theme check here, while the library's AppCompatActivity throws without a Theme.AppCompat
 * theme.
 */
public class AppCompatActivity extends Activity {

    /**
     * Returns the action bar of this activity, or null when the theme gives it none.
     */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
