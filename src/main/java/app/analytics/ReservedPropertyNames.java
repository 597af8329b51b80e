/*
 * Holds four static name sets that are filled once when the class loads: user-property operations,
 * reserved event names, UTM keys and the names of events flushed at once. CopyOnWriteArraySet lets
 * any thread read or iterate without locking. The sets are public and mutable, so entries added at
 * runtime are visible everywhere.
 */
package app.analytics;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 保留的名称集合
 * 用于标识系统保留的用户属性操作、UTM 参数和事件名称
 */
public class ReservedPropertyNames {

    /** 保留事件名称（用户属性操作及 #sdk_init） */
    public static final Set<String> reservedEventNames =
            new CopyOnWriteArraySet<>();

    /** 用户属性操作 Key */
    public static final Set<String> userPropertyOperationKeys =
            new CopyOnWriteArraySet<>();

    /** UTM 参数 Key */
    public static final Set<String> utmParamKeys =
            new CopyOnWriteArraySet<>();

    /** 特殊事件名称 */
    public static final Set<String> immediateFlushEventNames =
            new CopyOnWriteArraySet<>();

    // 初始化各集合
    static {
        // The first seven entries repeat userPropertyOperationKeys, and "#sdk_init" is the only
        // extra one. When an operation is added or removed, both lists must be kept in step.
        reservedEventNames.add("#user_add");
        reservedEventNames.add("#user_set");
        reservedEventNames.add("#user_set_once");
        reservedEventNames.add("#user_unset");
        reservedEventNames.add("#user_append");
        reservedEventNames.add("#user_uniq_append");
        reservedEventNames.add("#user_del");
        reservedEventNames.add("#sdk_init");

        userPropertyOperationKeys.add("#user_add");
        userPropertyOperationKeys.add("#user_set");
        userPropertyOperationKeys.add("#user_set_once");
        userPropertyOperationKeys.add("#user_unset");
        userPropertyOperationKeys.add("#user_append");
        userPropertyOperationKeys.add("#user_uniq_append");
        userPropertyOperationKeys.add("#user_del");

        // These are the same five keys that AdjustAttributionSync writes as user properties.
        utmParamKeys.add("#utm_source");
        utmParamKeys.add("#utm_campaign");
        utmParamKeys.add("#utm_adset");
        utmParamKeys.add("#utm_ad");
        utmParamKeys.add("#mmp");

        immediateFlushEventNames.add("#user_login");
        immediateFlushEventNames.add("#user_logout");
        immediateFlushEventNames.add("#app_exit");
        immediateFlushEventNames.add("#notification_received");
        immediateFlushEventNames.add("#notification_clicked");
    }
}
