/*
 * The kinds of ad a query signal can be generated for.
 */
package ads;

public enum AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED
}
