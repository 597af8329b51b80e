package app.analytics;

/**
 * 空类
 */
public final class EmptyHolderOne {
}
