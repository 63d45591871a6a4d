/*
 * Shows bookmarks and history from one BookmarkLoader, with two buttons toggling which list is
 * visible. A tap on either list, or an item from the long-press menu, ends in returnUrl, which
 * sets RESULT_OK with the url and the new-tab flag and finishes. The long-press menu stores the
 * pressed entry's url in an intent attached to both menu items; onContextItemSelected reads it
 * back and uses the item id only to choose the flag. The loader stays open, with its cursors, from
 * onCreate until onDestroy.
 */
package com.dorrilia.mwg.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.data.BookmarkAdapter;
import com.dorrilia.mwg.data.BookmarkLoader;
import com.dorrilia.mwg.data.HistoryAdapter;
import com.dorrilia.mwg.data.HistoryItem;

/**
 * Lists the bookmarks and the history. Picking an entry returns its url to MPCBrowserMain in
 * EXTRA_ID_URL, with EXTRA_ID_NEW_TAB true when "open in new tab" was chosen from the long-press
 * menu.
 */
public class BookmarksHistoryActivity extends Activity {

    /**
     * Item ids of the long-press menu; onContextItemSelected switches on them.
     */
    private static final int MENU_OPEN = 1;
    private static final int MENU_OPEN_NEW_TAB = 2;

    private BookmarkLoader loader;
    private ListView bookmarksList;
    private ExpandableListView historyList;
    private BookmarkAdapter bookmarkAdapter;
    private Cursor historyCursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarks_history_activity);
        loader = new BookmarkLoader(this);
        // The loader has to be open before the bookmark and history cursors are requested from it.
        loader.open();

        bookmarksList = (ListView) findViewById(R.id.BookmarksHistoryActivity_BookmarksList);
        // The adapter shows the cursor's title column in each row; the url column is read later
        // from the same cursor by row position.
        bookmarkAdapter = new BookmarkAdapter(this, R.layout.bookmarks_row, loader.getBookmarks(),
                new String[]{"title"}, new int[]{R.id.BookmarkRow_Url});
        bookmarksList.setAdapter(bookmarkAdapter);
        bookmarksList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                returnUrl(getBookmarkUrl(position), false);
            }
        });
        registerForContextMenu(bookmarksList);

        historyList = (ExpandableListView) findViewById(R.id.BookmarksHistoryActivity_HistoryList);
        historyCursor = loader.getHistory();
        final HistoryAdapter historyAdapter = new HistoryAdapter(this, historyCursor);
        historyList.setAdapter(historyAdapter);
        // Every history group starts expanded so all entries are visible at once.
        for (int i = 0; i < historyAdapter.getGroupCount(); i++) {
            historyList.expandGroup(i);
        }
        historyList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                HistoryItem item = (HistoryItem) historyAdapter.getChild(groupPosition, childPosition);
                returnUrl(item.getUrl(), false);
                return true;
            }
        });
        // Both lists share onCreateContextMenu, which tells them apart by the view passed in.
        registerForContextMenu(historyList);

        ((Button) findViewById(R.id.BookmarksHistoryActivity_BookmarksBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmarksList.setVisibility(View.VISIBLE);
                historyList.setVisibility(View.GONE);
            }
        });
        ((Button) findViewById(R.id.BookmarksHistoryActivity_HistoryBtn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmarksList.setVisibility(View.GONE);
                historyList.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The cursors are released before the loader that produced them is closed.
        bookmarkAdapter.changeCursor(null);
        historyCursor.close();
        loader.close();
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        Intent intent = new Intent();
        // For a bookmark the cursor is moved to the pressed row so the url and title read below
        // belong to it.
        if (v == bookmarksList) {
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            Cursor c = bookmarkAdapter.getCursor();
            c.moveToPosition(position);
            intent.putExtra("EXTRA_ID_URL", c.getString(c.getColumnIndex("url")));
            menu.setHeaderTitle(c.getString(c.getColumnIndex("title")));
        } else {
            ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
            // Long-pressing a group header returns before any item is added, so only child rows
            // get the open actions.
            if (ExpandableListView.getPackedPositionType(info.packedPosition) != ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                return;
            }
            HistoryItem item = (HistoryItem) historyList.getExpandableListAdapter().getChild(
                    ExpandableListView.getPackedPositionGroup(info.packedPosition),
                    ExpandableListView.getPackedPositionChild(info.packedPosition));
            intent.putExtra("EXTRA_ID_URL", item.getUrl());
            menu.setHeaderTitle(item.getTitle());
        }
        // Both items carry the same intent; only their ids differ.
        menu.add(0, MENU_OPEN, 0, R.string.Main_MenuOpen).setIntent(intent);
        menu.add(0, MENU_OPEN_NEW_TAB, 0, R.string.Main_MenuOpenNewTab).setIntent(intent);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items without the url intent are left to the default handling.
        if (item.getIntent() == null) {
            return super.onContextItemSelected(item);
        }
        Bundle extras = item.getIntent().getExtras();
        switch (item.getItemId()) {
            case MENU_OPEN:
                returnUrl(extras.getString("EXTRA_ID_URL"), false);
                return true;
            case MENU_OPEN_NEW_TAB:
                returnUrl(extras.getString("EXTRA_ID_URL"), true);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * List positions match cursor rows one to one, so moving to the position selects the tapped
     * bookmark.
     */
    private String getBookmarkUrl(int position) {
        Cursor c = bookmarkAdapter.getCursor();
        c.moveToPosition(position);
        return c.getString(c.getColumnIndex("url"));
    }

    /**
     * The caller reads EXTRA_ID_URL and EXTRA_ID_NEW_TAB from this result; finishing hands control
     * back to it.
     */
    private void returnUrl(String url, boolean newTab) {
        Intent result = new Intent();
        result.putExtra("EXTRA_ID_URL", url);
        result.putExtra("EXTRA_ID_NEW_TAB", newTab);
        setResult(RESULT_OK, result);
        finish();
    }
}
