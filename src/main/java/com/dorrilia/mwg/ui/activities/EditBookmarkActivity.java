/*
 * Edits title and url fields prefilled from the extras; OK validates and writes through a
 * short-lived BookmarkLoader, Cancel returns RESULT_CANCELED.
 */
package com.dorrilia.mwg.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.data.BookmarkLoader;
import com.dorrilia.mwg.manager.WebViewManager;

/**
 * Adds or edits a bookmark. Extras: EXTRA_ID_BOOKMARK_ID (-1 for a new one),
 * EXTRA_ID_BOOKMARK_TITLE and EXTRA_ID_BOOKMARK_URL.
 */
public class EditBookmarkActivity extends Activity {

    private EditText titleField;
    private EditText urlField;
    /**
     * Stays -1 when the extras carry no id, and saveBookmark receives it as given.
     */
    private long bookmarkId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_bookmark_activity);
        titleField = (EditText) findViewById(R.id.EditBookmarkActivity_TitleValue);
        urlField = (EditText) findViewById(R.id.EditBookmarkActivity_UrlValue);

        Bundle extras = getIntent().getExtras();
        // Without extras both fields stay empty and the id keeps its -1 default.
        if (extras != null) {
            bookmarkId = extras.getLong("EXTRA_ID_BOOKMARK_ID", -1);
            titleField.setText(extras.getString("EXTRA_ID_BOOKMARK_TITLE"));
            urlField.setText(extras.getString("EXTRA_ID_BOOKMARK_URL"));
        }

        ((Button) findViewById(R.id.EditBookmarkActivity_BtnOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        ((Button) findViewById(R.id.EditBookmarkActivity_BtnCancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void save() {
        // Only the url is trimmed and checked; the title is saved exactly as typed, even when
        // blank.
        String url = urlField.getText().toString().trim();
        if (url.length() == 0) {
            // An empty url keeps the screen open with a toast, so nothing is written.
            Toast.makeText(this, R.string.EditBookmarkActivity_EmptyUrl, Toast.LENGTH_SHORT).show();
            return;
        }
        // The loader is opened and closed around the single write.
        BookmarkLoader loader = new BookmarkLoader(this);
        loader.open();
        loader.saveBookmark(bookmarkId, titleField.getText().toString(), url);
        loader.close();
        // Runs after the write so WebViewManager resets its bookmark urls once the new data is
        // stored.
        WebViewManager.getInstance().resetBookmarkUrls();
        setResult(RESULT_OK);
        finish();
    }
}
