/*
 * Singleton provider created lazily through a nested holder class. Every get() asks
 * ProvidersModule for a string and passes it through Preconditions.checkNotNull with a message
 * about null.
 */
package app.persistence;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class DbNameFactory implements Provider<String> {

    public static DbNameFactory create() {
        return InstanceHolder.INSTANCE;
    }

    public static String provideDbName() {
        return Preconditions.checkNotNull(
                ProvidersModule.provideDbName(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public String get() {
        return provideDbName();
    }

    private static final class InstanceHolder {
        private static final DbNameFactory INSTANCE = new DbNameFactory();
    }
}
