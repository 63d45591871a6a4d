package com.dorrilia.mwg.data;

/**
 * One history entry as HistoryAdapter shows it.
 */
public class HistoryItem {

    private long id;
    private String title;
    private String url;

    public HistoryItem(long id, String title, String url) {
        this.id = id;
        this.title = title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
