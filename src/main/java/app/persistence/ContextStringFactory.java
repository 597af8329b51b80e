/*
 * Provider that fetches a Context from the injected Provider on every get() and turns it
 * into a string through ProvidersModule.provideContextString, checked against null. Unlike the
 * singleton factories beside it, create() builds a new instance on every call, each bound to the
 * given Provider.
 */
package app.persistence;

import android.content.Context;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ContextStringFactory implements Provider<String> {

    private final Provider<Context> contextProvider;

    public ContextStringFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static ContextStringFactory create(Provider<Context> contextProvider) {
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
