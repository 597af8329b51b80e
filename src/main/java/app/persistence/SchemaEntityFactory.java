/*
 * Singleton provider of a SchemaEntity. Each get() asks ProvidersModule again and checks the
 * result against null, so whether the entity is shared depends on the module.
 */
package app.persistence;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SchemaEntityFactory implements Provider<SchemaEntity> {
    public static SchemaEntityFactory create() {
        return InstanceHolder.INSTANCE;
    }

    public static SchemaEntity provideSchemaEntity() {
        return Preconditions.checkNotNull(ProvidersModule.provideSchemaEntity(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public SchemaEntity get() {
        return provideSchemaEntity();
    }

    private static final class InstanceHolder {
        private static final SchemaEntityFactory INSTANCE = new SchemaEntityFactory();
    }
}
