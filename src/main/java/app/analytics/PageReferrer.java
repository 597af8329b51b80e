/*
 * The URL of the last page started, which becomes the next page's referrer; initially empty.
 */
package app.analytics;

public class PageReferrer {
    public static String lastUrl = "";
}
