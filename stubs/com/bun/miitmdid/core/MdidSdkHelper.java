/*
 * Stand-in for the MSA OAID SDK (a device-id service that is not served here). It accepts any
 * non-empty certificate and answers InitSdk at once with one random OAID per process.
 */
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.util.UUID;

public final class MdidSdkHelper {
    public static int SDK_VERSION_CODE = 20220815;

    private static final String OAID = UUID.randomUUID().toString();

    public static boolean InitCert(Context context, String pem) {
        return pem != null && !pem.isEmpty();
    }

    public static int InitSdk(Context context, boolean isGetOAID, IIdentifierListener listener) {
        listener.onSupport(new IdSupplier() {
            @Override
            public boolean isSupported() {
                return isGetOAID;
            }

            @Override
            public String getOAID() {
                return OAID;
            }
        });
        return InfoCode.INIT_INFO_RESULT_OK;
    }
}
