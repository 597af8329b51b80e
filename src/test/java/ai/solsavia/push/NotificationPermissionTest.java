/*
 * Follows one notification permission request from start to grant. A request made while no
 * activity is in front starts nothing. Once a Robolectric activity has resumed, a second request
 * starts PermissionsActivity, which asks for POST_NOTIFICATIONS, and the grant given to it reaches
 * the listener as true and finishes the activity.
 */
package ai.solsavia.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import ai.solsavia.common.LifecycleManager;
import ai.solsavia.push.components.PermissionsActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationPermissionTest {

    @Test
    public void thePromptAsksForThePermissionAndAGrantIsReported() {
        List<Boolean> answers = new ArrayList<>();
        EmPush.NotificationPermissionListener listener = answers::add;
        // LifecycleManager must follow the application so the SDK can find a foreground activity
        // to prompt from.
        LifecycleManager.registerLifecycleCallback(PushTestEnv.app());
        // Notifications are off, so the request is not answered at once.
        shadowOf(PushTestEnv.notificationManager()).setNotificationsEnabled(false);
        // With no activity to prompt from, nothing happens yet.
        EmPush.requestNotificationPermission(false, listener);
        assertNull(shadowOf(PushTestEnv.app()).getNextStartedActivity());
        // The activity is built only after the first request, so that request had nothing to
        // prompt from.
        Robolectric.buildActivity(Activity.class).setup();
        assertFalse(EmPush.isNotificationPermissionGranted());

        EmPush.requestNotificationPermission(false, listener);

        Intent prompt = shadowOf(PushTestEnv.app()).getNextStartedActivity();
        // The prompt is the SDK's own PermissionsActivity, started by explicit component.
        assertEquals(PermissionsActivity.class.getName(), prompt.getComponent().getClassName());
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, prompt).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Exactly one permission is requested.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // Nothing is answered while the request waits for its result.
        assertTrue(answers.isEmpty());
        // Notifications are switched on before the grant arrives, as a granted state would have
        // them.
        shadowOf(PushTestEnv.notificationManager()).setNotificationsEnabled(true);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // A single true arrives, so the request made with no activity in front never produced an
        // answer.
        assertEquals(List.of(true), answers);
        assertTrue(activity.isFinishing());
        // The permission now reads as granted.
        assertTrue(EmPush.isNotificationPermissionGranted());
    }
}
