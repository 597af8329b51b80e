package ai.solsavia.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import ai.solsavia.analyse.EmAnalytics;
import ai.solsavia.push.components.PushActionActivity;
import ai.solsavia.testing.SdkTestEnv;
import app.analytics.TaskExecutor;

/** What the push tests share: payloads as the push services carry them, the posted notifications, a recording listener. */
final class PushTestEnv {
    private PushTestEnv() {
    }

    /** The SDK's message as a push service carries it: its JSON text under the key "SolsaVia". */
    static String message(JSONObject push) throws Exception {
        return new JSONObject().put("SolsaVia", push.toString()).toString();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static NotificationManager notificationManager() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Waits until a notification is posted and gives it; none other may be on show. The listeners
     * were told before it was posted, on the main thread, which has run by the time this returns.
     */
    static Notification awaitNotification() {
        SdkTestEnv.await("a notification", () -> !shadowOf(notificationManager()).getAllNotifications().isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> all = shadowOf(notificationManager()).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    /** Taps the one notification on show: the system starts its content intent. */
    static ActivityController<PushActionActivity> tap() {
        Intent open = shadowOf(awaitNotification().contentIntent).getSavedIntent();
        return Robolectric.buildActivity(PushActionActivity.class, open).setup();
    }

    /** Sets a meta-data entry of the app's manifest. */
    static void putMetaData(String key, Object value) {
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        if (info.applicationInfo.metaData == null) {
            info.applicationInfo.metaData = new Bundle();
        }
        if (value instanceof Integer) {
            info.applicationInfo.metaData.putInt(key, (Integer) value);
        } else {
            info.applicationInfo.metaData.putString(key, String.valueOf(value));
        }
    }

    /** Gives the app a launcher activity, as an installed app has. */
    static ComponentName registerLauncher() {
        ComponentName launcher = new ComponentName(app().getPackageName(), Activity.class.getName());
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(launcher, filter);
        return launcher;
    }

    /** The "#user_set" events whose properties carry the key, in order; waits for at least count. */
    static List<JSONObject> awaitUserSet(String key, int count) {
        List<JSONObject> found = new ArrayList<>();
        SdkTestEnv.await(count + " #user_set with " + key, () -> {
            EmAnalytics.flush();
            found.clear();
            for (JSONObject event : SdkTestEnv.findAll("#user_set")) {
                if (event.getJSONObject("props").has(key)) {
                    found.add(event.getJSONObject("props"));
                }
            }
            return found.size() >= count;
        });
        return found;
    }

    /** While open, the SDK's background work runs on one thread in the order it is handed over. */
    static final class InOrder implements AutoCloseable {
        private final ScheduledThreadPoolExecutor sdkExecutor = TaskExecutor.executor;
        final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);

        InOrder() {
            TaskExecutor.executor = executor;
        }

        @Override
        public void close() {
            TaskExecutor.executor = sdkExecutor;
            executor.shutdownNow();
        }
    }

    /** Records each callback as "name payload", and whether each came on the main thread. */
    static class RecordingListener extends PushMessageListener {
        final List<String> calls = new ArrayList<>();
        final List<Map<String, ?>> payloads = new ArrayList<>();
        boolean allOnMainThread = true;

        private void record(String call, Map<String, ?> payload) {
            allOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
            calls.add(call);
            payloads.add(payload);
        }

        @Override
        public void onNotificationReceived(Map<String, ?> payload) {
            record("received", payload);
        }

        @Override
        public void onSilentNotificationReceived(Map<String, ?> payload) {
            record("silent", payload);
        }

        @Override
        public void onNotificationClicked(Map<String, ?> payload) {
            record("clicked", payload);
        }

        @Override
        public void onNotificationDismissed(Map<String, ?> payload, boolean isClearAll) {
            record("dismissed " + isClearAll, payload);
        }

        @Override
        public void handleCustomAction(Map<String, ?> payload) {
            record("custom", payload);
        }
    }
}
