/*
 * Stand-in for Adjust's attribution record (an ad-attribution service that is not served here).
 */
package com.adjust.sdk;

public class AdjustAttribution {
    public String network;
    public String campaign;
    public String adgroup;
    public String creative;
    public String fbInstallReferrer;
}
