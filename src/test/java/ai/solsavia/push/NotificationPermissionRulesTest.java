/*
 * Walks EmPush.requestNotificationPermission through each of its paths: notifications already on,
 * the prompt denied with and without the settings fallback, an earlier denial, and an app that
 * targets API 32. Each test starts with a resumed host activity and notifications off. The prompt
 * helper opens PermissionsActivity from the started intent and gives it a result, and
 * backFromSettings stops and restarts the host the way a visit to the settings screen would. Every
 * answer the listener gets is kept in answers, so the tests check both the values and how many
 * arrived.
 */
package ai.solsavia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import ai.solsavia.common.LifecycleManager;
import ai.solsavia.push.components.PermissionsActivity;
import app.analytics.ApplicationRef;

/** Which way a permission request goes, and what each way answers. */
@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionRulesTest {
    /**
     * Filled in call order, so a test passes only if the listener was called exactly as often as
     * listed.
     */
    private final List<Boolean> answers = new ArrayList<>();
    private final EmPush.NotificationPermissionListener listener = answers::add;
    /**
     * The foreground activity the SDK prompts from; each test builds a new one.
     */
    private ActivityController<Activity> host;

    @Before
    public void appInFrontWithNotificationsOff() {
        // Each test has an application of its own; the SDK's cached one is the last test's.
        ApplicationRef.applicationRef = null;
        // Lets LifecycleManager see the host, since the SDK needs an activity in front to start a
        // prompt.
        LifecycleManager.registerLifecycleCallback(PushTestEnv.app());
        host = Robolectric.buildActivity(Activity.class).setup();
        // Notifications are off, so no request can answer true at once.
        shadowOf(PushTestEnv.notificationManager()).setNotificationsEnabled(false);
    }

    @After
    public void closeTheApp() {
        // Destroys the host so no resumed activity carries into the next test.
        host.pause().stop().destroy();
    }

    private static Intent nextStarted() {
        // Robolectric returns each started intent once, in start order, and null when none is
        // left.
        return shadowOf(PushTestEnv.app()).getNextStartedActivity();
    }

    private static void assertSettings(Intent intent) {
        // The settings intent names the package in both extras.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", intent.getAction());
        assertEquals(PushTestEnv.app().getPackageName(), intent.getStringExtra("android.provider.extra.APP_PACKAGE"));
        assertEquals(PushTestEnv.app().getPackageName(), intent.getStringExtra("app_package"));
    }

    private void backFromSettings() {
        // Leaving for settings and coming back is modelled as a stop, then a restart and resume;
        // the SDK answers on that return.
        host.pause().stop();
        host.restart().resume();
    }

    /** Starts the prompt and gives the user's answer to it. */
    private void prompt(boolean fallbackToSetting, int grantResult) {
        EmPush.requestNotificationPermission(fallbackToSetting, listener);
        // PermissionsActivity is built from the intent the request started, as the system would
        // launch it.
        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class, nextStarted()).setup();
        PermissionsActivity activity = controller.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The system's permission dialog, which Robolectric records as started.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
        // The result is passed to the activity directly, in place of the user's choice.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {grantResult});
        // The activity finishes itself once it has the result.
        assertTrue(activity.isFinishing());
        // Destroyed so it cannot show up as the current activity afterwards.
        controller.pause().stop().destroy();
    }

    @Test
    public void alreadyAllowedAnswersTrueAtOnce() {
        shadowOf(PushTestEnv.notificationManager()).setNotificationsEnabled(true);
        EmPush.requestNotificationPermission(true, listener);
        // With notifications on, the answer is true at once and no screen starts.
        assertEquals(List.of(true), answers);
        assertNull(nextStarted());
    }

    @Test
    public void aDenialAnswersFalse() {
        prompt(false, PackageManager.PERMISSION_DENIED);
        // Without the fallback, a denial answers false right away and opens nothing.
        assertEquals(List.of(false), answers);
        assertNull(nextStarted());
    }

    @Test
    public void aDenialWithFallbackOpensTheSettingsAndAnswersOnReturn() {
        prompt(true, PackageManager.PERMISSION_DENIED);
        // With the fallback, the denial opens settings and holds back the answer until the user
        // returns.
        assertSettings(nextStarted());
        assertTrue(answers.isEmpty());
        shadowOf(PushTestEnv.notificationManager()).setNotificationsEnabled(true);
        backFromSettings();
        // Notifications were turned on while the user was away, so the answer on return is true.
        assertEquals(List.of(true), answers);
        // Only the first return answers.
        backFromSettings();
        assertEquals(List.of(true), answers);
    }

    @Test
    public void anEarlierDenialWithFallbackGoesStraightToTheSettings() {
        // A pending rationale means the user denied before, so the fallback skips the prompt and
        // opens settings.
        shadowOf(PushTestEnv.app().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        assertTrue(EmPush.showNotificationPermissionRationale(host.get()));
        EmPush.requestNotificationPermission(true, listener);
        assertSettings(nextStarted());
        backFromSettings();
        // Notifications are still off on return, so the answer is false.
        assertEquals(List.of(false), answers);
    }

    @Test
    public void anAppTargetingApi32OrBelowHasNoPromptAndFallsBackToTheSettings() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so at 32 there is no prompt
        // to show.
        PushTestEnv.app().getApplicationInfo().targetSdkVersion = 32;
        EmPush.requestNotificationPermission(false, listener);
        // Without the fallback the answer is false at once.
        assertEquals(List.of(false), answers);
        assertNull(nextStarted());

        EmPush.requestNotificationPermission(true, listener);
        assertSettings(nextStarted());
        shadowOf(PushTestEnv.notificationManager()).setNotificationsEnabled(true);
        backFromSettings();
        // The first request's false stays, and the second adds true after the return from
        // settings.
        assertEquals(List.of(false, true), answers);
    }

    @Test
    public void theSettingsAndTheRationaleCanBeReachedDirectly() {
        // No rationale is pending and nothing is granted, so both read false.
        assertFalse(EmPush.showNotificationPermissionRationale(host.get()));
        assertFalse(EmPush.isNotificationPermissionGranted());
        // navigateNotificationSettings opens the same settings screen without any request.
        EmPush.navigateNotificationSettings();
        assertSettings(nextStarted());
    }
}
