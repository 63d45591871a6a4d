package com.dorrilia.mwg.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorrilia.mwg.util.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stores bookmarks and the browsing history in a SQLite database and answers the URL field's
 * suggestions from both.
 */
public class BookmarkLoader {

    public static final String URL_SUGGESTION_TITLE = "URL_SUGGESTION_TITLE";
    public static final String URL_SUGGESTION_URL = "URL_SUGGESTION_URL";
    public static final String URL_SUGGESTION_TYPE = "URL_SUGGESTION_TYPE";

    /** Suggestion type of a history entry, as read by SuggestionCursorAdapter and Suggestion. */
    public static final int TYPE_HISTORY = 1;
    /** Suggestion type of a bookmark. */
    public static final int TYPE_BOOKMARK = 2;

    private static final String DATABASE_NAME = "bookmarks.db";
    private static final int DATABASE_VERSION = 1;

    private static final String BOOKMARKS_TABLE = "bookmarks";
    private static final String HISTORY_TABLE = "history";

    private static final String ID = "_id";
    private static final String TITLE = "title";
    private static final String URL = "url";
    private static final String THUMBNAIL = "thumbnail";
    private static final String LAST_VISITED_DATE = "last_visited_date";

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + BOOKMARKS_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TITLE + " TEXT, " + URL + " TEXT NOT NULL, " + THUMBNAIL + " BLOB);");
            db.execSQL("CREATE TABLE " + HISTORY_TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TITLE + " TEXT, " + URL + " TEXT NOT NULL, " + LAST_VISITED_DATE + " TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + BOOKMARKS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + HISTORY_TABLE);
            onCreate(db);
        }
    }

    private Context context;
    private DatabaseHelper helper;
    private SQLiteDatabase db;
    private List<String> bookmarkUrls = new ArrayList<String>();
    private List<String> historyUrls = new ArrayList<String>();

    public BookmarkLoader(Context context) {
        this.context = context;
    }

    public void open() {
        if (helper == null) {
            helper = new DatabaseHelper(context);
        }
        db = helper.getWritableDatabase();
    }

    public void close() {
        if (helper != null) {
            helper.close();
        }
        db = null;
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    /**
     * Opens the database when needed and reads the bookmark and history URL lists.
     */
    public void load() {
        if (!isOpen()) {
            open();
        }
        bookmarkUrls = readUrls(BOOKMARKS_TABLE);
        historyUrls = readUrls(HISTORY_TABLE);
    }

    private List<String> readUrls(String table) {
        List<String> urls = new ArrayList<String>();
        Cursor c = db.query(table, new String[]{URL}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                urls.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return urls;
    }

    public List<String> getBookmarkUrls() {
        return bookmarkUrls;
    }

    public List<String> getHistoryUrls() {
        return historyUrls;
    }

    /**
     * Records a visit: the row of that url gets the new title and date, else a row is added.
     */
    public void addToHistory(String title, String url) {
        ContentValues values = new ContentValues();
        values.put(TITLE, title != null ? title : "");
        values.put(URL, url);
        values.put(LAST_VISITED_DATE, DateUtils.formatNow(context));
        if (db.update(HISTORY_TABLE, values, URL + " = ?", new String[]{url}) == 0) {
            db.insert(HISTORY_TABLE, null, values);
        }
    }

    /**
     * Drops the history entries older than the BrowserHistorySize preference (days).
     */
    public void save() {
        db.delete(HISTORY_TABLE, LAST_VISITED_DATE + " < ?", new String[]{DateUtils.getHistoryCutoff(context)});
    }

    public void clearHistory() {
        db.delete(HISTORY_TABLE, null, null);
    }

    /**
     * History entries, newest first, with the columns HistoryAdapter reads.
     */
    public Cursor getHistory() {
        return db.query(HISTORY_TABLE, new String[]{ID, TITLE, URL, LAST_VISITED_DATE},
                null, null, null, null, LAST_VISITED_DATE + " DESC");
    }

    /**
     * Bookmarks by title, with the columns BookmarkAdapter reads.
     */
    public Cursor getBookmarks() {
        return db.query(BOOKMARKS_TABLE, new String[]{ID, TITLE, URL, THUMBNAIL},
                null, null, null, null, TITLE + " COLLATE NOCASE");
    }

    /**
     * Saves a bookmark. Id -1 means a new one, unless that url is bookmarked already: then that
     * row is updated.
     */
    public void saveBookmark(long id, String title, String url) {
        ContentValues values = new ContentValues();
        values.put(TITLE, title);
        values.put(URL, url);
        if (id != -1) {
            db.update(BOOKMARKS_TABLE, values, ID + " = ?", new String[]{Long.toString(id)});
        } else if (db.update(BOOKMARKS_TABLE, values, URL + " = ?", new String[]{url}) == 0) {
            db.insert(BOOKMARKS_TABLE, null, values);
        }
    }

    /**
     * Bookmarks and history entries whose title or url contains the filter, best score first; a
     * bookmark comes before a history entry of the same score. A null filter gives no rows.
     */
    public Cursor getSuggestions(String filter) {
        MatrixCursor cursor = new MatrixCursor(new String[]{ID, URL_SUGGESTION_TITLE,
                URL_SUGGESTION_URL, URL_SUGGESTION_TYPE});
        if (filter == null) {
            return cursor;
        }
        List<Suggestion> suggestions = new ArrayList<Suggestion>();
        addSuggestions(suggestions, BOOKMARKS_TABLE, TYPE_BOOKMARK, filter);
        addSuggestions(suggestions, HISTORY_TABLE, TYPE_HISTORY, filter);
        // The sort is stable, so bookmarks, added first, stay ahead on equal scores.
        Collections.sort(suggestions, new SuggestionComparator());
        int id = 0;
        for (Suggestion suggestion : suggestions) {
            cursor.addRow(new Object[]{id++, suggestion.getTitle(), suggestion.getUrl(), suggestion.getType()});
        }
        return cursor;
    }

    private void addSuggestions(List<Suggestion> suggestions, String table, int type, String filter) {
        String query = filter.toLowerCase();
        Cursor c = db.query(table, new String[]{TITLE, URL}, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                String title = c.getString(0) != null ? c.getString(0) : "";
                String url = c.getString(1);
                if (title.toLowerCase().contains(query) || url.toLowerCase().contains(query)) {
                    suggestions.add(new Suggestion(filter, title, url, type));
                }
            }
        } finally {
            c.close();
        }
    }
}
