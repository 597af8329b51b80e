package app.analytics;

/**
 * 归因回调接口
 * 用于接收第三方 SDK（如 Adjust）的归因数据回调
 */
public interface AttributionCallback {
    /**
     * 收到归因数据时触发
     *
     * @param rawAttribution 第三方 SDK 返回的原始归因数据
     */
    void onAttribution(Object rawAttribution);
}
