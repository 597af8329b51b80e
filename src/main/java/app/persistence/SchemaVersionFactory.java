/*
 * Singleton provider that boxes ProvidersModule.provideSchemaVersion() into an Integer; no null
 * check is applied, since the module returns a primitive.
 */
package app.persistence;

import javax.inject.Provider;

public final class SchemaVersionFactory implements Provider<Integer> {
    public static SchemaVersionFactory create() {
        return InstanceHolder.INSTANCE;
    }

    public static int provideSchemaVersion() {
        return ProvidersModule.provideSchemaVersion();
    }

    @Override
    public Integer get() {
        return provideSchemaVersion();
    }

    private static final class InstanceHolder {
        private static final SchemaVersionFactory INSTANCE = new SchemaVersionFactory();
    }
}
