/*
 * Stand-in for the MSA OAID SDK's result codes (a device-id service that is not served here); its
 * presence tells the SDK that the MSA path is there.
 */
package com.bun.miitmdid.core;

public final class InfoCode {
    public static final int INIT_INFO_RESULT_OK = 1008610;
    public static final int INIT_INFO_RESULT_DELAY = 1008614;
}
