/*
 * Opens WebViewActivity with a Url extra and checks that its WebView was asked to load that Url;
 * setup has already run create, start and resume before the lookup.
 */
package ai.solsavia.web;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ai.solsavia.web.activity.WebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityJoinTest {

    @Test
    public void theActivityLoadsItsUrlInTheControllersWebView() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("Url", "https://example.org/offer");
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The cast relies on the page being the first child of a container that is itself the
        // content view's first child.
        WebView webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals("https://example.org/offer", shadowOf(webView).getLastLoadedUrl());
    }
}
