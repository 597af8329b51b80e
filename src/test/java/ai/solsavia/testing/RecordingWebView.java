package ai.solsavia.testing;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric's WebView, which also keeps each WebView that gets a client, so a test can reach
 * the WebView that an SDK controller made for itself.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public static final List<WebView> withClient = new CopyOnWriteArrayList<>();

    @RealObject
    private WebView real;

    @Implementation
    @Override
    protected void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(client);
        withClient.add(real);
    }

    public static WebView last() {
        return withClient.isEmpty() ? null : withClient.get(withClient.size() - 1);
    }
}
