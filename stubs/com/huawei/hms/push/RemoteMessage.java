/*
 * Stand-in for Huawei push's message (a push service that is not served here): its data is JSON
 * text.
 */
package com.huawei.hms.push;

public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
