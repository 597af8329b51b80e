/*
 * Provider that fetches a Context from the injected Provider on every get() and turns it
 * into a string through ProvidersModule.providePackageName, checked against null. Unlike the
 * singleton factories beside it, create() builds a new instance on every call, each bound to the
 * given Provider.
 */
package app.persistence;

import android.content.Context;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class PackageNameFactory implements Provider<String> {

    private final Provider<Context> contextProvider;

    public PackageNameFactory(Provider<Context> contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static PackageNameFactory create(Provider<Context> contextProvider) {
        return new PackageNameFactory(contextProvider);
    }

    public static String providePackageName(Context context) {
        return Preconditions.checkNotNull(
                ProvidersModule.providePackageName(context), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public String get() {
        return providePackageName(contextProvider.get());
    }
}
