/*
 * Stand-in for the MSA OAID SDK's id supplier (a device-id service that is not served here).
 */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
