/*
 * Stand-in for the MSA OAID SDK's result listener (a device-id service that is not served here).
 */
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
