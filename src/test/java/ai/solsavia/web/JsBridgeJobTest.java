/*
 * Drives one BaseJsBridge through a BaseWebController's WebView and checks, through the last
 * script sent to the page, how executeM routes a JSON call to the JsMethods handler named by its
 * "m" and how WebUtils writes the answer back. The calls run in sequence on one controller and
 * page. Each assertion on the last script therefore depends on the calls before it, and a call
 * that answers nothing leaves the previous script in place. The echo handler is registered once
 * and still runs on the later call without cb.
 */
package ai.solsavia.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ai.solsavia.testing.InAppKit;
import ai.solsavia.web.utils.WebUtils;

/**
 * Job 10: BaseJsBridge.executeM hands a page's call to the JsMethods handler of its method, and
 * WebUtils answers in the controller's WebView.
 */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeJobTest {

    @Test
    public void executeMDispatchesByMethodAndWebUtilsAnswersInTheControllersPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BaseWebController controller = new BaseWebController(app);
        // The bridge is built on the same controller it is registered with, so the handler's first
        // argument can be checked to be that very controller.
        controller.addJavascriptInterface(new BaseJsBridge(controller));
        WebView page = controller.getWebView();
        assertTrue(page.getSettings().getJavaScriptEnabled());
        BaseJsBridge bridge = InAppKit.bridge(page);

        List<Object[]> calls = new ArrayList<>();
        // The echo handler records its three arguments and answers with the call's own param, so
        // the answer's data shows the value passed through unchanged.
        JsMethods.addJsMethodHandler("echo", (ctrl, value, cb) -> {
            calls.add(new Object[] {ctrl, value, cb});
            WebUtils.invokeSuccess(ctrl, cb, value.optJSONObject("param"));
        });
        // The method and param sit under data and the callback name under cb; the handler receives
        // the data object, hence the check for "m" on it.
        bridge.executeM("{\"data\":{\"m\":\"echo\",\"param\":{\"a\":1}},\"cb\":\"cb1\"}");
        assertEquals(1, calls.size());
        assertSame(controller, calls.get(0)[0]);
        assertEquals("echo", ((JSONObject) calls.get(0)[1]).getString("m"));
        assertEquals("cb1", calls.get(0)[2]);
        // A success answer wraps the handler's data with code 0 and calls the cb function with it.
        assertEquals("cb1({\"code\":0,\"data\":{\"a\":1}})", InAppKit.lastScript(page));

        bridge.executeM("{\"data\":{\"m\":\"nope\"},\"cb\":\"cb2\"}");
        // An unknown method is answered with code -1 and no data.
        assertEquals("cb2({\"code\":-1})", InAppKit.lastScript(page));

        // Without a cb nothing is answered; bad input and a failing handler are swallowed.
        bridge.executeM("{\"data\":{\"m\":\"echo\",\"param\":{\"a\":2}}}");
        assertEquals(2, calls.size());
        // Without cb the handler still runs, but it gets an empty string as its callback name.
        assertEquals("", calls.get(1)[2]);
        bridge.executeM(null);
        bridge.executeM("not json");
        bridge.executeM("{}");
        JsMethods.addJsMethodHandler("boom", (ctrl, value, cb) -> {
            throw new IllegalStateException("handler failed");
        });
        bridge.executeM("{\"data\":{\"m\":\"boom\"},\"cb\":\"cb3\"}");
        // Neither the null, malformed or empty input nor the throwing handler changed the last
        // script, which is still the answer to cb2.
        assertEquals("cb2({\"code\":-1})", InAppKit.lastScript(page));

        // The page's close call reaches the controller's callback.
        List<String> closed = new ArrayList<>();
        controller.setJsCallback(() -> closed.add("closed"));
        bridge.executeM("{\"data\":{\"m\":\"close\"},\"cb\":\"cb4\"}");
        // close needs no registered handler: it runs the controller's JS callback and answers with
        // code 0.
        assertEquals(List.of("closed"), closed);
        assertEquals("cb4({\"code\":0})", InAppKit.lastScript(page));

        // A page calls in on the WebView's own thread; the answer runs on the main thread.
        Thread js = new Thread(() -> bridge.executeM("{\"data\":{\"m\":\"nope\"},\"cb\":\"cb5\"}"));
        js.start();
        js.join();
        // Right after the join the answer has not run yet; only idling the main looper runs it.
        assertEquals("cb4({\"code\":0})", InAppKit.lastScript(page));
        InAppKit.idle();
        assertEquals("cb5({\"code\":-1})", InAppKit.lastScript(page));

        WebUtils.reportWvEvent(controller, "close");
        assertEquals("sdk.onMessage({ type: \"close\"})", InAppKit.lastScript(page));
        WebUtils.invokeSuccess((BaseWebController) null, "cb6", null);
        WebUtils.evaluateJavascript(controller, "");
        // A null controller and an empty script both send nothing, so the close message stays the
        // last script.
        assertEquals("sdk.onMessage({ type: \"close\"})", InAppKit.lastScript(page));

        controller.destroy();
        assertTrue(shadowOf(page).wasDestroyCalled());
        assertNull(JsMethods.getJsMethodHandler(null));
    }
}
