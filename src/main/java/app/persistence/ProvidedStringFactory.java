/*
 * Singleton provider created lazily through a nested holder class. Every get() asks
 * ProvidersModule for a string and passes it through Preconditions.checkNotNull with a message
 * about null.
 */
package app.persistence;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ProvidedStringFactory implements Provider<String> {

    public static ProvidedStringFactory create() {
        return StringHolder.INSTANCE;
    }

    public static String provideString() {
        return Preconditions.checkNotNull(
                ProvidersModule.provideString(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public String get() {
        return provideString();
    }

    private static final class StringHolder {
        private static final ProvidedStringFactory INSTANCE = new ProvidedStringFactory();
    }
}
