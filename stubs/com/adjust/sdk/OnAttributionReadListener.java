/*
 * Stand-in for Adjust's attribution callback (an ad-attribution service that is not served here).
 */
package com.adjust.sdk;

public interface OnAttributionReadListener {
    void onAttributionRead(AdjustAttribution attribution);
}
