/*
 * Emits #app_install once per install, and #app_update when the package's update time or version
 * code has moved past the values stored in preferences. The singleton's constructor snapshots the
 * install and update times. trackInstallOnce then either records the install and saves its
 * markers, or hands off to trackUpdateIfNeeded.
 */
package app.analytics;

import ai.solsavia.analyse.core.AnalyseManager;
import ai.solsavia.common.log.DevLogKt;
import ai.solsavia.common.utils.AppUtils;
import ai.solsavia.common.utils.SPUtils;

import android.content.pm.PackageInfo;

import org.json.JSONObject;

public class AppInstallTracker {
    public final static String logTag = AppInstallTracker.class.getSimpleName() + ": ";

    public long firstInstallTime = 0;
    public long lastUpdateTime = 0;
    /**
     * True when lastUpdateTime differs from firstInstallTime; stays false, with both times 0, if
     * package info could not be read.
     */
    public boolean updated = false; //应用是否更新

    public final static class InstanceHolder {
        public final static AppInstallTracker INSTANCE = new AppInstallTracker();
    }

    public AppInstallTracker() {
        try {
            // 获取应用信息
            PackageInfo packageInfo = PushUtils.getPackageInfo();
            this.firstInstallTime = packageInfo.firstInstallTime;
            this.lastUpdateTime = packageInfo.lastUpdateTime;
            this.updated = this.lastUpdateTime != this.firstInstallTime;

            DevLogKt.logD(logTag + "First Install Time: " + packageInfo.firstInstallTime);
            DevLogKt.logD(logTag + "Last Update Time: " + packageInfo.lastUpdateTime);
        } catch (Throwable ex) {
            DevLogKt.logW(logTag + "Exception occurred in getting app version");
        }

    }

    public void trackInstallOnce() {
        try {
            long localFirstInstallTime = SPUtils.getLong("first_install_time", 0L); // 存储 First Install Time
            // 是否已经记录过了，记过了，比较 更新时间
            if (localFirstInstallTime == 0) {
                // The flag covers a stored time of 0, as when package info failed, so the install
                // event still fires only once.
                boolean hasInvokeFirstInstallTrack = SPUtils.getBoolean("first_install_flag", false);
                if (hasInvokeFirstInstallTrack) { // 有执行过记录 #app_install
                    trackUpdateIfNeeded(); // 执行更新的记录
                } else {
                    AnalyseManager.getInstance().trackInternal("#app_install", null);
                    SPUtils.putBoolean("first_install_flag", true);
                    SPUtils.putLong("first_install_time", firstInstallTime);
                    // The installed version is the base later launches compare with, so the
                    // launch after an install sends no #app_update.
                    rememberVersion();
                }
            } else {
                trackUpdateIfNeeded();
            }
        } catch (Throwable ignore) {
        }
    }

    /**
     * Stores the running version's update time and version code, the two things a later launch
     * compares to decide on #app_update.
     */
    private void rememberVersion() {
        SPUtils.putLong("last_update_time", lastUpdateTime);
        SPUtils.putInt("last_app_code", AppUtils.getAppVersionCode());
    }

    public final void trackUpdateIfNeeded() {
        try {
            long localLastUpdateTime = SPUtils.getLong("last_update_time", 0L);
            // Time path: stored 1000, current 2000 sends #app_update with #last_update_time 2000
            // and stores 2000, so the same update is not sent twice.
            if (this.updated && lastUpdateTime > localLastUpdateTime) {
                JSONObject properties = new JSONObject();
                properties.put("#last_update_time", lastUpdateTime);

                AnalyseManager.getInstance().trackInternal("#app_update", properties);

                rememberVersion();
            } else { // 非第一次的更新逻辑
                // Version-code path: a code other than the one stored at install or at the last
                // update emits #app_update without properties and saves the code. With nothing
                // stored (installs recorded before the code was kept), the code is only saved.
                int localVersionCode = SPUtils.getInt("last_app_code", 0);
                int currentVersionCode = AppUtils.getAppVersionCode();

                if (localVersionCode != currentVersionCode) { // 版本不一样
                    if (localVersionCode != 0) {
                        AnalyseManager.getInstance().trackInternal("#app_update", null);
                    }
                    rememberVersion();
                }
            }
        } catch (Throwable e) {

        }
    }
}
