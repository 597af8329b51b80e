/*
 * Stand-in for Huawei AppGallery Connect's options (a push service's setup that is not served
 * here): like the real one it reads the app's assets/agconnect-services.json, and a path such as
 * "client/app_id" walks its objects. A missing file or value gives null.
 */
package com.huawei.agconnect;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class AGConnectOptionsBuilder {

    public AGConnectOptions build(Context context) {
        JSONObject json = new JSONObject();
        try (InputStream in = context.getAssets().open("agconnect-services.json")) {
            json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
        return new AGConnectOptions(json);
    }

    public static class AGConnectOptions {
        private final JSONObject json;

        AGConnectOptions(JSONObject json) {
            this.json = json;
        }

        public String getString(String path) {
            JSONObject node = json;
            String[] parts = path.split("/");
            for (int i = 0; i < parts.length - 1 && node != null; i++) {
                node = node.optJSONObject(parts[i]);
            }
            return node == null ? null : node.optString(parts[parts.length - 1], null);
        }
    }
}
