/*
 * Search URL templates and user-agent strings kept as mutable public statics. Each search template
 * takes the query at its %s placeholder, so the query must be URL-encoded before substitution.
 */
package com.dorrilia.mwg.util;

public class SearchUrls {
    public static String googleSearchUrl = "http://www.google.com/search?ie=UTF-8&sourceid=navclient&q=%s";
    /**
     * Identical to the primary template.
     */
    public static String googleSearchUrlSecondary = "http://www.google.com/search?ie=UTF-8&sourceid=navclient&q=%s";

    public static String wikipediaSearchUrl = "http://en.wikipedia.org/w/index.php?search=%s&go=Go";

    //UserAgent to simulate Mobile device
    public static String mobileUserAgent = "Mozilla/5.0 (Linux; Android 4.1.2; Nexus S Build/JZO54K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.89 Mobile Safari/537.36";
    public static String blankValue = "";

    //UserAgent to simulate Desktop browser
    public static String desktopUserAgent = "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US) AppleWebKit/534.7 (KHTML, like Gecko) Chrome/7.0.517.44 Safari/534.7";
}
