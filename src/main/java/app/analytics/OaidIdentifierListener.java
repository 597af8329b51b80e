/*
 * Implements IIdentifierListener and keeps the constructor's callback in a final field. onSupport
 * hands the callback the OAID when the supplier supports it, and null otherwise.
 */
package app.analytics;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class OaidIdentifierListener implements IIdentifierListener {

    public final Function1<String, Unit> callback;

    public OaidIdentifierListener(Function1<String, Unit> callback) {
        this.callback = callback;
    }

    @Override
    public void onSupport(IdSupplier supplier) {
        callback.invoke(supplier != null && supplier.isSupported() ? supplier.getOAID() : null);
    }
}
