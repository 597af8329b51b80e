/*
 * Returns a new builder that starts with key; a null key is appended as the text "null", as
 * StringBuilder.append does.
 */
package app.analytics;

/**
 * StringBuilder 工具类
 */
public final class StringBuilderUtils {

    /**
     * 创建新的 StringBuilder 实例
     *
     * @param key 初始字符串
     * @return StringBuilder 实例
     */
    public static StringBuilder newStringBuilder(String key) {
        return new StringBuilder().append(key);
    }
}
