/*
 * Serializable holder for the name, title, URL and tag of the page a UI element sits on; no field
 * keeps the view argument.
 */
package app.analytics;

import android.view.View;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class ElementInfo implements Serializable {
    public String pageName;
    public String pageTitle;
    public String pageUrl;
    public String pageTag;

    public ElementInfo(View uiView, String pageName, String title, String pageUrl, String pageTag) {
        super();

        new WeakReference<View>(uiView);

        this.pageName = pageName;
        this.pageTitle = title;
        this.pageUrl = pageUrl;
        this.pageTag = pageTag;
    }
}
