package app.analytics;

/**
 * 页面状态管理类
 * 用于追踪当前页面 URL 和来源页面 URL
 */
public class PageState {

    // 当前页面 URL
    public static String currentUrl;

    // 来源页面 URL
    public static String referrerUrl;
}
