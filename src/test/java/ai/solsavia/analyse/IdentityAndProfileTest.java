/*
 * Runs the SDK through login, signup, each profile operation, trackUser and logout in one session,
 * then checks each event as the server received it. Single events are read with awaitEvent by
 * name; counts go through Events.all after a flush. The id from the first login must appear as
 * cdid on every later event until logout removes it.
 */
package ai.solsavia.analyse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ai.solsavia.testing.Events;
import ai.solsavia.testing.SdkTestEnv;

/**
 * Job 12: login, signup and logout, each profile operation, and trackUser with its email check,
 * as the events the server receives.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityAndProfileTest {

    /**
     * Returns the props object of the event awaitEvent finds for this eid; getJSONObject throws if
     * that event has no props.
     */
    private static JSONObject props(String eid) throws Exception {
        return SdkTestEnv.awaitEvent(eid).getJSONObject("props");
    }

    @Test
    public void identityAndProfileOperationsReachTheServer() throws Exception {
        SdkTestEnv.startSdk();

        EmAnalytics.login("user-42");
        // The repeated login with the same id is deliberate: the count check below expects only
        // one #user_login.
        EmAnalytics.login("user-42");
        EmAnalytics.signup("email");
        JSONObject signup = SdkTestEnv.awaitEvent("#user_signup");
        assertEquals("email", signup.getJSONObject("props").getString("#signup_type"));
        assertEquals("user-42", signup.getString("cdid"));
        // A second login with the same id sends nothing.
        assertEquals(1, Events.all("#user_login").size());
        assertEquals("user-42", SdkTestEnv.find("#user_login").getString("cdid"));

        // The assertions show that not every '#' key is dropped: #secret is removed while
        // #utm_source is kept.
        EmAnalytics.userSet(new JSONObject().put("name", "Ann").put("#secret", 1).put("#utm_source", "newsletter"));
        JSONObject set = props("#user_set");
        assertEquals("Ann", set.getString("name"));
        assertEquals("newsletter", set.getString("#utm_source"));
        assertFalse(set.has("#secret"));

        // The Date arrives as its epoch millisecond value (1000) and the boolean true arrives as
        // the number 1.
        EmAnalytics.userSetOnce(new JSONObject().put("first_seen", new Date(1000)).put("vip", true));
        JSONObject setOnce = props("#user_set_once");
        assertEquals(1000, setOnce.getLong("first_seen"));
        assertEquals(1, setOnce.getInt("vip"));

        Map<String, Integer> coins = new HashMap<>();
        coins.put("coins", 5);
        EmAnalytics.userAdd(coins);
        assertEquals(5, props("#user_add").getInt("coins"));

        // Only the named key is sent, with the value 0, whatever second argument is passed.
        EmAnalytics.userUnset("nickname", "");
        JSONObject unset = props("#user_unset");
        assertEquals(1, unset.length());
        assertEquals(0, unset.getInt("nickname"));

        Map<String, List<Object>> tags = new HashMap<>();
        // Dates inside a list are converted too: this one arrives as 2000.
        tags.put("tags", Arrays.asList("a", new Date(2000)));
        EmAnalytics.userAppend(tags);
        JSONObject append = props("#user_append");
        assertEquals("a", append.getJSONArray("tags").getString(0));
        assertEquals(2000, append.getJSONArray("tags").getLong(1));

        EmAnalytics.userUniqAppend(Collections.singletonMap("tags", Arrays.asList("a", "b")));
        assertEquals(2, props("#user_uniq_append").getJSONArray("tags").length());

        EmAnalytics.userDelete();
        // Deleting the profile still sends the logged-in id as cdid.
        assertEquals("user-42", SdkTestEnv.awaitEvent("#user_del").getString("cdid"));

        // trackUser: a malformed email is ignored, fields never set are left out.
        EmAnalytics.trackUser(new EmUser()
                .setFirstName("Ann")
                .setGender(EmUser.Gender.FEMALE)
                .setDateOfBirth(new Date(0))
                .setEmail("ann@"));
        EmAnalytics.trackUser(new EmUser().setEmail("ann@example.com"));
        EmAnalytics.trackUser(new EmUser());
        // Each poll flushes first, so events still held in the SDK's buffer reach the server
        // before counting.
        SdkTestEnv.await("three #user_set", () -> {
            EmAnalytics.flush();
            return Events.all("#user_set").size() == 3;
        });
        // Index 0 is the userSet call above, and 1 and 2 are the first two trackUser calls. The
        // empty third call adds nothing, as the final count of 3 confirms.
        JSONObject user = Events.all("#user_set").get(1).getJSONObject("props");
        assertEquals("Ann", user.getString("#first_name"));
        // FEMALE arrives as the number 2 and the date of birth as epoch millisecond 0; the
        // malformed email and the unset last name are left out.
        assertEquals(2, user.getInt("#gender"));
        assertEquals(0, user.getLong("#dob"));
        assertFalse(user.has("#email"));
        assertFalse(user.has("#last_name"));
        assertEquals("ann@example.com", Events.all("#user_set").get(2).getJSONObject("props").getString("#email"));

        EmAnalytics.logout();
        JSONObject logout = SdkTestEnv.awaitEvent("#user_logout");
        // The logout event already carries no cdid, and neither do events tracked after it.
        assertFalse(logout.has("cdid"));
        assertTrue(logout.getJSONObject("props").getDouble("#duration") > 0);
        EmAnalytics.track("after_logout");
        assertFalse(SdkTestEnv.awaitEvent("after_logout").has("cdid"));
        // An empty trackUser sent nothing.
        assertEquals(3, Events.all("#user_set").size());
    }
}
