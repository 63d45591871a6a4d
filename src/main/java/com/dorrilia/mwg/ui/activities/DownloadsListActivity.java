/*
 * Shows WebViewManager's download list through a DownloadAdapter and refreshes it whenever the
 * EventDispatcher reports an event whose name starts with EVT_DOWNLOAD. The static listener
 * reaches the adapter only through the static shown field, which onCreate sets and onDestroy
 * clears.
 */
package com.dorrilia.mwg.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.data.DownloadAdapter;
import com.dorrilia.mwg.event.EventDispatcher;
import com.dorrilia.mwg.event.EventListener;
import com.dorrilia.mwg.manager.WebViewManager;

/**
 * Lists the downloads started in this run, refreshed on every download event.
 */
public class DownloadsListActivity extends Activity {

    /**
     * The screen now showing, or null. One static listener is registered once and forwards to
     * the screen shown.
     */
    private static DownloadsListActivity shown;

    private static final EventListener downloadListener = new EventListener() {
        @Override
        public void onEvent(String event, Object value) {
            // Events arriving while no screen is showing, or with other names, are ignored.
            if (shown != null && event.startsWith("EVT_DOWNLOAD")) {
                shown.adapter.refresh();
            }
        }
    };

    private DownloadAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.downloads_list_activity);
        adapter = new DownloadAdapter(this, WebViewManager.getInstance().getDownloads());
        ((ListView) findViewById(R.id.DownloadsListActivity_List)).setAdapter(adapter);
        shown = this;
        EventDispatcher.getInstance().addEventListener(downloadListener);
    }

    @Override
    protected void onDestroy() {
        // Clearing only when shown is this keeps a newer screen attached when an older one is
        // destroyed after the newer one was created.
        if (shown == this) {
            shown = null;
        }
        super.onDestroy();
    }
}
