/*
 * Builds HttpResponse objects by hand, gzipped or plain, and passes them to InAppNetwork's
 * parseResponse to check where each reply field lands in an InAppDetail. It also posts a real
 * event to the local SdkServer through postEvent. Parsing is checked with both body encodings,
 * with the anim codes 0 to 6, with replies that are not a 200 carrying a body, and with a
 * full-screen type. The last test points SDKConfiguration at the server, sets the app key and
 * reads device ids before posting.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import ai.solsavia.analyse.core.SDKConfiguration;
import ai.solsavia.common.utils.Gzip;
import ai.solsavia.common.utils.http.HttpResponse;
import ai.solsavia.testing.SdkTestEnv;

/** How InAppNetwork asks /iam/nc for a message and reads the reply into an InAppDetail. */
@RunWith(RobolectricTestRunner.class)
public class InAppNetworkRulesTest {

    private static HttpResponse reply(int code, String body, boolean gzip) {
        HttpResponse response = new HttpResponse(code);
        if (body != null) {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The bytes are compressed with Gzip.inGzip when asked; a null body leaves the
            // response without content.
            response.setResponse(gzip ? Gzip.inGzip(bytes) : bytes);
        }
        return response;
    }

    private static InAppDetail parse(HttpResponse response) {
        return InAppNetwork.INSTANCE.getApi().parseResponse(response);
    }

    @Test
    public void aReplyIsReadGzippedOrNotWithItsAnimationsAndABannersPlace() throws Exception {
        String banner = new JSONObject().put("id", 34).put("type", 0).put("base", "https://b/").put("html", "<p>hi</p>")
                .put("delay", 2).put("anim", new JSONObject().put("in", 1).put("out", 4)).put("journey_id", 7)
                .put("journey_sub_id", 8).put("trigger_id", 9).put("pos", 1).put("margin", 16).toString();
        for (boolean gzip : new boolean[] {true, false}) {
            InAppDetail detail = parse(reply(200, banner, gzip));
            assertEquals(34, detail.getId());
            assertEquals(0, detail.getType());
            assertEquals("https://b/", detail.getBase());
            assertEquals("<p>hi</p>", detail.getHtml());
            assertEquals(2, detail.getDelay());
            // An anim in of 1 reads as SLIDE_UP and an out of 4 as SLIDE_RIGHT, matching the table
            // below.
            assertEquals(TransitionType.SLIDE_UP, detail.getAnim().getAnimIn());
            assertEquals(TransitionType.SLIDE_RIGHT, detail.getAnim().getAnimOut());
            assertEquals(Long.valueOf(7), detail.getJourneyId());
            assertEquals(Long.valueOf(8), detail.getJourneySubId());
            assertEquals(Long.valueOf(9), detail.getTriggerId());
            assertEquals(1, detail.getPosition()); // pos
            assertEquals(16, detail.getMargin()); // margin
        }

        // The index is the anim code: 0 to 5 map in order, and 6, outside the known codes, falls
        // back to NONE like 0.
        TransitionType[] codes = {TransitionType.NONE, TransitionType.SLIDE_UP, TransitionType.SLIDE_DOWN,
                TransitionType.SLIDE_LEFT, TransitionType.SLIDE_RIGHT, TransitionType.FADE_IN_OUT, TransitionType.NONE};
        for (int code = 0; code <= 6; code++) {
            InAppDetail detail = parse(reply(200, new JSONObject().put("type", 1)
                    .put("anim", new JSONObject().put("in", code).put("out", code)).toString(), true));
            assertEquals(codes[code], detail.getAnim().getAnimIn());
            assertEquals(codes[code], detail.getAnim().getAnimOut());
        }

        // A full-screen message has no place; absent fields read as 0 and "".
        InAppDetail full = parse(reply(200, new JSONObject().put("id", 12).put("type", 1).put("pos", 1).put("margin", 16).toString(), false));
        // With type 1, the pos 1 and margin 16 are ignored and read as 0, while type 0 keeps them.
        assertEquals(0, full.getPosition());
        assertEquals(0, full.getMargin());
        assertEquals("", full.getHtml());
        assertEquals("", full.getBase());
        assertEquals(0, full.getDelay());
        assertEquals(TransitionType.NONE, full.getAnim().getAnimIn());
        assertEquals(Long.valueOf(0), full.getJourneyId());
    }

    @Test
    public void onlyAnAnswered200IsAMessage() {
        // A null response, a non-200 code or a 200 without a body gives null, but a 200 body that
        // is not JSON throws.
        assertNull(parse(null));
        assertNull(parse(reply(404, "{\"id\":1}", true)));
        assertNull(parse(reply(500, null, false)));
        assertNull(parse(reply(200, null, false)));
        assertThrows(Exception.class, () -> parse(reply(200, "not json", false)));
    }

    @Test
    public void postEventSendsTheEventToTheStandInAndGivesItsMessageOrNull() throws Exception {
        SdkTestEnv.server();
        SdkTestEnv.prepareDeviceIds();
        SDKConfiguration.setSdkKey(SdkTestEnv.APP_KEY);
        JSONObject event = new JSONObject().put("eid", "level_up").put("props", new JSONObject().put("level", 4));

        // The id list "99,12" is sent as the query id=99,12, and the reply is message 12.
        InAppDetail detail = InAppNetwork.INSTANCE.getApi().postEvent("99,12", event);
        assertEquals(12, detail.getId());
        assertEquals(TransitionType.FADE_IN_OUT, detail.getAnim().getAnimIn());
        // The server records each in-app request with its method, query and parsed body; the body
        // wraps the event in an events array beside common fields such as os.
        JSONObject request = SdkTestEnv.server().getInAppRequests().get(0);
        assertEquals("POST", request.getString("method"));
        assertEquals("id=99,12", request.getString("query"));
        JSONObject body = request.getJSONObject("body");
        assertEquals("level_up", body.getJSONArray("events").getJSONObject(0).getString("eid"));
        assertEquals("android", body.getString("os"));

        assertNull(InAppNetwork.INSTANCE.getApi().postEvent("99", event)); // the stand-in has no message: 404
        // Once the host points at port 1, the post gets no reply and returns null instead of
        // throwing; the host stays changed until SdkTestEnv.server() is called again and sets it
        // back.
        SDKConfiguration.setHost("http://127.0.0.1:1");
        assertNull(InAppNetwork.INSTANCE.getApi().postEvent("12", event)); // no server
    }
}
