/*
 * The event store's schema, as ProvidersModule hands it out through SchemaEntityFactory; no caller
 * reads a member of it.
 */
package app.persistence;

public final class SchemaEntity {
}
