/*
 * Session listener that sends "#app_start" when a session turns foreground and "#app_exit" when it
 * turns background. Both require lifecycle auto-tracking to be enabled. Going to the background
 * starts backgroundTimer, and the next foreground measures from its start to report the background
 * duration. register must run before sessions change so this listener is in SessionManager's list.
 */
package app.analytics;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.SLogKt;

import android.os.SystemClock;
import android.text.TextUtils;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 应用启动追踪器
 * <p>此类负责追踪应用的启动事件和退出事件。
 * 主要功能：
 * <ul>
 *   <li>追踪应用前后台切换事件</li>
 *   <li>统计应用在后台的时长</li>
 *   <li>追踪应用启动来源</li>
 *   <li>追踪应用使用时长</li>
 * </ul>
 */
public class AppLifecycleTracker implements SessionManager.SessionListener {

    // 日志标签
    public static final String logTag = AppLifecycleTracker.class.getSimpleName() + ": ";

    // 计时器（用于计算后台时长）
    public ElapsedTimer backgroundTimer;
    // 应用是否已启动
    public boolean appStarted = false;

    /**
     * 获取单例实例
     *
     * @return AppLifecycleTracker 实例
     */
    public static AppLifecycleTracker getInstance() {
        return AppLifecycleTrackerHolder.instance;
    }

    /**
     * 注册会话监听器
     */
    public void register() {
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.sessionListeners.add(this);
    }

    @Override
    public void onSessionChanged(String sessionId, boolean isForeground, boolean resumeFromBackground, long durationMs) {
        // 应用进入前台
        if (isForeground) {
            // 检查是否配置了自动追踪应用生命周期事件
            if (!AnalyseManager.getInstance().isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_LIFECYCLE)) {
                SLogKt.sLogD(logTag + "track AppStart ignored, return");
                return;
            }

            appStarted = true;
            JSONObject appStartProps = new JSONObject();
            try {
                // 计算应用在后台的时长
                ElapsedTimer timer = backgroundTimer;
                if (timer != null) {
                    // The millisecond difference from the timer's start is rounded to seconds.
                    // Only a positive result is recorded, so an immediate return adds no duration.
                    Float backgroundSeconds = TimeUtils.roundToSeconds(SystemClock.elapsedRealtime() - timer.startTime);
                    if (backgroundSeconds > 0.0F) {
                        appStartProps.put("#background_duration", backgroundSeconds);
                    }
                }
                // 是否从后台恢复
                appStartProps.put("#resume_from_background", resumeFromBackground ? 1 : 0);
                // 获取启动来源
                String notificationMsg = PushUtils.getIntentPayload();
                if (!TextUtils.isEmpty(notificationMsg)) {
                    appStartProps.put("#start_reason", notificationMsg);
                }
            } catch (Throwable ignored) {
                // 忽略错误
            }

            // Errors while building the properties were swallowed above, so the event is sent with
            // whatever was added before the failure.
            AnalyseManager.getInstance().trackInternal("#app_start", appStartProps);
        }
        // 应用进入后台
        else {
            // 检查是否配置了自动追踪应用生命周期事件
            if (!AnalyseManager.getInstance().isAutoTrackEventType(EmAnalytics.AutoTrackEventType.TRACK_LIFECYCLE)) {
                SLogKt.sLogD(logTag + "track AppEnd ignored, return");
                return;
            }

            // 重置后台计时器
            backgroundTimer = new ElapsedTimer(TimeUnit.MILLISECONDS);
            JSONObject appEndProps = new JSONObject();
            // The session duration is converted to float seconds, and a non-positive result is
            // left out of the event.
            float durationValue = durationMs;
            try {
                // 计算应用使用时长
                Float duration = TimeUtils.roundToSeconds(durationValue);
                if (duration > 0.0F) {
                    appEndProps.put("#duration", duration);
                }
            } catch (Throwable ignored) {
                // 忽略错误
            }
            AnalyseManager.getInstance().trackInternal("#app_exit", appEndProps);
        }
    }

    /**
     * 单例内部类，实现懒加载
     */
    public static final class AppLifecycleTrackerHolder {
        public static final AppLifecycleTracker instance = new AppLifecycleTracker();
    }
}
