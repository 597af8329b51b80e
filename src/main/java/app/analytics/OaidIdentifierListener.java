/*
 * Implements IIdentifierListener and keeps the constructor's callback in a final field.
 */
package app.analytics;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public final class OaidIdentifierListener implements IIdentifierListener {

    public final t2.l callback;

    public OaidIdentifierListener(t2.l callback) {
        this.callback = callback;
    }
}
