/*
 * The values the event store's factories hand out: the app's package name, the schema version,
 * one shared schema entity and the database name.
 */
package app.persistence;

import android.content.Context;

public final class ProvidersModule {
    private static final SchemaEntity SCHEMA_ENTITY = new SchemaEntity();

    static String providePackageName(Context context) {
        return context.getPackageName();
    }

    static int provideSchemaVersion() {
        return 1;
    }

    static SchemaEntity provideSchemaEntity() {
        return SCHEMA_ENTITY;
    }

    static String provideDbName() {
        return "events.db";
    }
}
