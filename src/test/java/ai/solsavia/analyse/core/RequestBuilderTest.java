/*
 * Calls RequestBuilder against a local SdkServer, one per test, set up in startServer and stopped
 * in stopServer. The init and AB config requests are checked for what the server answers for a
 * known key and for an unknown one. A batch is read from the event database and sent with the base
 * request fields, and then deleted from the database. The base fields' net code is checked for two
 * mobile network types, which are set through the Robolectric telephony shadow.
 */
package ai.solsavia.analyse.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.nio.charset.StandardCharsets;

import ai.solsavia.analyse.model.ABTestConfig;
import ai.solsavia.common.utils.Gzip;
import ai.solsavia.common.utils.SPUtils;
import ai.solsavia.common.utils.http.HttpResponse;
import app.analytics.ApplicationRef;
import app.analytics.EventDatabaseAdapter;
import app.analytics.TrackEvent;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class RequestBuilderTest {
    private SdkServer server;

    @Before
    public void startServer() throws Exception {
        // A fresh server per test keeps getReceived empty at the start of the batch test; its host
        // is where RequestBuilder sends requests.
        server = new SdkServer(0, SdkServer.DATA_FILE, false);
        SDKConfiguration.setHost(server.getHost());
        SDKConfiguration.setSdkKey("demo-app-key");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Accepts both gzipped and plain bodies, with isGzip choosing which; it is only used on
     * successful responses, since a refused one has a null body.
     */
    private static JSONObject body(HttpResponse response) throws Exception {
        byte[] bytes = response.getResponse();
        return new JSONObject(new String(Gzip.isGzip(bytes) ? Gzip.unGzip(bytes) : bytes, StandardCharsets.UTF_8));
    }

    @Test
    public void initAnswersAKnownKeyWithItsConfigAndRefusesAnUnknownOne() throws Exception {
        JSONObject config = body(RequestBuilder.init("demo-app-key"));
        // These values are what the server configures for demo-app-key.
        assertEquals(47, config.getLong("atk"));
        assertEquals(30, config.getJSONObject("sesc").getInt("idle"));
        String ssid = config.getString("ssid");
        assertFalse(ssid.isEmpty());
        // The same device keeps its ssid.
        assertEquals(ssid, body(RequestBuilder.init("demo-app-key")).getString("ssid"));

        HttpResponse refused = RequestBuilder.init("no-such-key");
        assertEquals(403, refused.getCode());
        // A refused key gets 403 with no body; the reason is carried in the message.
        assertNull(refused.getResponse());
        assertEquals("unknown app key", refused.getMsg());
    }

    @Test
    public void aBatchOfStoredEventsIsAcceptedAndThenDeleted() throws Exception {
        // Super properties stored under this key show up as the batch's bps object (checked at
        // 616).
        SPUtils.putString("key_super_properties", "{\"plan\":\"gold\"}");
        EventDatabaseAdapter db = new EventDatabaseAdapter();
        for (String name : new String[]{"first", "second", "third"}) {
            TrackEvent event = new TrackEvent(name);
            event.props = new JSONObject().put("n", name.length());
            db.insertEvent(event.toJson());
        }
        // batch[0] is the bound that deleteEventsUpTo takes, and batch[1] is the JSON array text
        // of the oldest events, at most two.
        String[] batch = db.getOldestEvents(2);

        // The base fields (uid, bps, net and others) plus the events array form the request body.
        JSONObject body = RequestBuilder.buildBaseRequestFields().put("events", new JSONArray(batch[1]));
        assertTrue(RequestBuilder.track(body));
        assertEquals(1, db.deleteEventsUpTo(batch[0]));

        JSONObject received = server.getReceived().get(0);
        JSONArray events = received.getJSONArray("events");
        assertEquals(2, events.length());
        assertEquals("first", events.getJSONObject(0).getString("eid"));
        // n is the name's length: "first" gives 5.
        assertEquals(5, events.getJSONObject(0).getJSONObject("props").getInt("n"));
        assertEquals("second", events.getJSONObject(1).getString("eid"));
        assertEquals("gold", received.getJSONObject("bps").getString("plan"));
        assertEquals(36, received.getString("uid").length());
        // After the delete, "third" is the oldest event that remains.
        assertEquals("third", new JSONArray(db.getOldestEvents(5)[1]).getJSONObject(0).getString("eid"));
    }

    @Test
    public void aMobileConnectionIsReportedByItsGeneration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationRef.applicationRef = null; // an earlier test's application may be cached there
        // Phone-state permission is granted before the network type is read.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_GSM);
        assertEquals(4, RequestBuilder.buildBaseRequestFields().getInt("net")); // 2G
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_TD_SCDMA);
        assertEquals(5, RequestBuilder.buildBaseRequestFields().getInt("net")); // 3G
    }

    @Test
    public void theAbConfigOfTheKeyIsFetched() throws Exception {
        HttpResponse response = RequestBuilder.getABConfig("demo-app-key");
        byte[] bytes = response.getResponse();
        // This body is decoded with unGzip directly; each experiment is keyed by name and has a
        // val and a vid.
        JSONObject values = ABTestConfig.init(new String(Gzip.unGzip(bytes), StandardCharsets.UTF_8)).getABConfig();
        assertEquals("green", values.getJSONObject("button_color").getString("val"));
        assertEquals("101", values.getJSONObject("button_color").getString("vid"));
        assertEquals(50, values.getJSONObject("daily_bonus").getInt("val"));
    }
}
