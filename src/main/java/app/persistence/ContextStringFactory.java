/*
 * Provider that fetches a Context from the injected ContextProvider on every get() and turns it
 * into a string through ProvidersModule.provideContextString, checked against null. Unlike the
 * singleton factories beside it, create() builds a new instance on every call, each bound to the
 * given ContextProvider.
 */
package app.persistence;

import android.content.Context;

import inject.Preconditions;
import inject.Provider;
import providers.ContextProvider;

public final class ContextStringFactory implements Provider<String> {

    private final ContextProvider<Context> contextProvider;

    public ContextStringFactory(ContextProvider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static ContextStringFactory create(ContextProvider<Context> contextProvider) {
        return new ContextStringFactory(contextProvider);
    }

    public static String provideString(Context context) {
        return Preconditions.checkNotNull(
                ProvidersModule.provideContextString(context), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public String get() {
        return provideString(contextProvider.get());
    }
}
