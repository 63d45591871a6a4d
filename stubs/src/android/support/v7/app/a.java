// Stand-in for the support library's obfuscated action bar class (android.support.v7.app.a),
// written for this project from its callers: it forwards each call to the framework ActionBar.
package android.support.v7.app;

import android.app.ActionBar;
import android.view.View;

public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Shows or hides the title. */
    public void a(boolean show) {
        actionBar.setDisplayShowTitleEnabled(show);
    }

    /** Shows or hides the home-as-up arrow. */
    public void b(boolean show) {
        actionBar.setDisplayHomeAsUpEnabled(show);
    }

    /** Shows or hides the home icon. */
    public void c(boolean show) {
        actionBar.setDisplayShowHomeEnabled(show);
    }

    /** Shows or hides the custom view. */
    public void d(boolean show) {
        actionBar.setDisplayShowCustomEnabled(show);
    }

    /** Sets the custom view. */
    public void a(View view) {
        actionBar.setCustomView(view);
    }

    /** Hides the action bar. */
    public void hide() {
        actionBar.hide();
    }

    /** Shows the action bar. */
    public void show() {
        actionBar.show();
    }
}
