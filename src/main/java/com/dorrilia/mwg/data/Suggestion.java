/*
 * Holds one autocomplete candidate and ranks it against the typed query. getScore computes the
 * score on its first call and caches it through scoreComputed, so query, title and url must be
 * non-null by that first call.
 */
package com.dorrilia.mwg.data;

/**
 * Data class for a single suggestion
 */
public class Suggestion {

    // Query for which the suggestion was generated
    private String query;
    // Title of the page/bookmark
    private String title;
    // URL of the page/bookmark
    private String url;
    // Type of suggestion (history or bookmark)
    private int type;
    // Score for this record
    private float score;
    // Flag indicating whether or not score has been calculated
    private boolean scoreComputed = false;

    public Suggestion(String query, String title, String url, int type) {
        this.query = query;
        this.title = title;
        this.url = url;
        this.type = type;
    }

    /**
     * Counts case-insensitive literal matches of the query. Splitting with limit -1 keeps trailing
     * empty pieces, so the number of pieces minus one equals the number of matches: query ab in
     * url abxab gives three pieces, so two matches. The \Q...\E quoting stops regex characters in
     * the query from acting as a pattern. A title equal to the query counts as exactly 1. Title
     * matches weigh 2 and url matches weigh 1. Bookmarks double the total, and any other type
     * leaves it unchanged.
     */
    private void computeScore() {
        // Compute occurrence number of variables in url and title
        String queryWord = query.toLowerCase();
        String titleWord = title.toLowerCase();
        float titleOccurrence = titleWord.equals(queryWord) ? 1
                : (float)(titleWord.split("\\Q" + queryWord + "\\E", -1).length - 1);
        String[] urlResults = url.toLowerCase().split("\\Q" + queryWord + "\\E", -1);
        float urlOccurrence = (float)(urlResults.length - 1 );
        // Compute total occurrence with specific weight for each data
        score = (titleOccurrence * 2) + (urlOccurrence * 1);
        // Adding extra weight to bookmarks
        switch (type) {
            case BookmarkLoader.TYPE_HISTORY:
                score = score * 1;
                break;
            case BookmarkLoader.TYPE_BOOKMARK:
                score = score * 2;
                break;
        }
    }


    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getType() {
        return type;
    }

    public float getScore() {
        if (!scoreComputed) {
            computeScore();
            scoreComputed = true;
        }
        return score;
    }

}
