package com.dorrilia.mwg.pc.filter;

/**
 * Tells MPCWebViewClient whether safe-search parameters are added to search urls.
 */
public interface SafeSearchState {
    boolean getState();
}
