/*
 * Looks up a field declared directly on the given class by name and makes it accessible, giving
 * null when the class is null or the lookup fails.
 */
package app.analytics

import java.lang.reflect.Field

private class FieldLookup(val clazz: Class<*>?) : Function1<String?, Field?> {

    override fun invoke(name: String?): Field? {
        return try {
            // getDeclaredField does not search superclasses, and a null name throws here and is
            // caught below as null.
            clazz?.getDeclaredField(name!!)?.apply {
                isAccessible = true
            }
        } catch (e: NoSuchFieldException) {
            null
        } catch (e: SecurityException) {
            println("Security exception when accessing field: ${e.message}")
            null
        } catch (e: Exception) {
            println("Unexpected exception when accessing field: ${e.message}")
            null
        }
    }
}
