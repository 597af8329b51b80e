/*
 * Singleton provider of a SchemaEntity. Each get() asks ProvidersModule again and checks the
 * result against null, so whether the entity is shared depends on the module.
 */
package app.persistence;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ObjectFactory implements Provider<SchemaEntity> {
    public static ObjectFactory create() {
        return ObjectHolder.INSTANCE;
    }

    public static SchemaEntity provideObject() {
        return Preconditions.checkNotNull(ProvidersModule.provideSchemaEntity(), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public SchemaEntity get() {
        return provideObject();
    }

    private static final class ObjectHolder {
        private static final ObjectFactory INSTANCE = new ObjectFactory();
    }
}
