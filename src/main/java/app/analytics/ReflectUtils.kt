/*
 * Looks up classes, fields and methods by name through reflection and returns null or false
 * instead of throwing. Class loading goes through ReflectHelper.loadClass, which keeps loaded
 * classes in a 64-entry LRU cache and records failed names in failedNames so they are never
 * retried. Both caches are shared by every public method.
 */
package app.analytics

import android.annotation.SuppressLint
import android.util.LruCache
import java.lang.reflect.Method

object ReflectUtils {
    @SuppressLint("NewApi")
    private val classCache = LruCache<String, Class<*>>(64)
    /**
     * Names are only added to this set and never removed, so a failed class lookup stays failed
     * for the life of the process.
     */
    private val failedNames = linkedSetOf<String>()

    private val helper = ReflectHelper()

    fun <T> getStaticField(
        classNames: Array<String>?,
        target: Any?,
        vararg fieldName: String
    ): T? {
        return helper.findFirstClass(classNames)?.let {
            helper.getField<T>(it, target, *fieldName)
        }
    }

    fun isInstanceOfAny(obj: Any?, vararg args: String?): Boolean {
        return try {
            if (obj != null && args.isNotEmpty()) {
                args.any { it ->
                    try {
                        helper.loadClass(it)?.isInstance(obj) == true
                    } catch (throwable: Throwable) {
                        // A null name makes the cache lookup throw; it is not recorded and simply
                        // counts as no match.
                        failedNames += it ?: return@any false
                        false
                    }
                }
            } else {
                false
            }
        } catch (throwable: Throwable) {
            false
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> invokeMethod(target: Any?, methodName: String, vararg args: Any?): T? {
        if (methodName.isEmpty()) {
            return null
        }
        val method: Method? = try {
            // Parameter types are the arguments' runtime classes, so an Int argument yields
            // Integer. Only a public method, inherited ones included, that is declared with
            // exactly those types is found.
            val paramTypes = args.map { arg ->
                arg?.javaClass
            }.toTypedArray()
            val clazz = target?.javaClass
            if (clazz != null) {
                try {
                    clazz.getMethod(methodName, *paramTypes)
                } catch (e: NoSuchMethodException) {
                    null
                }
            } else {
                null
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            return null
        }
        return if (method != null) {
            try {
                // Exceptions thrown by the invoked method are swallowed, and the call returns
                // null.
                method.invoke(target, *args) as T?
            } catch (throwable: Throwable) {
                null
            }
        } else {
            null
        }
    }

    @Suppress("UNCHECKED_CAST")
    private class ReflectHelper {

        fun loadClass(className: String?): Class<*>? {
            // Lookup order: the class cache, then the failed set, then Class.forName. A success is
            // cached, and a failure adds the name to failedNames.
            return classCache[className] ?: if (className !in failedNames) {
                try {
                    Class.forName(className!!).also {
                        classCache.put(className, it)
                    }
                } catch (th: Throwable) {
                    failedNames += className!!
                    null
                }
            } else {
                null
            }
        }

        fun findFirstClass(classNames: Array<String>?): Class<*>? {
            return if (classNames.isNullOrEmpty()) {
                null
            } else {
                // The sequence is lazy, so candidates after the first loadable class are never
                // loaded.
                classNames.asSequence()
                    .mapNotNull {
                        loadClass(it)
                    }.firstOrNull()
            }
        }

        fun <T> getField(clazz: Class<*>, target: Any?, vararg fieldName: String): T? {
            val field = try {
                fieldName.asSequence().mapNotNull { name ->
                    try {
                        // getDeclaredField sees only fields declared on clazz itself, not
                        // inherited ones, and the first name that resolves wins. A null target
                        // reads a static field.
                        clazz.getDeclaredField(name).apply {
                            isAccessible = true
                        }
                    } catch (throwable: Throwable) {
                        null
                    }
                }.firstOrNull()
            } catch (th: Throwable) {
                null
            }
            return if (field != null) {
                try {
                    field.get(target)
                } catch (th: Throwable) {
                    null
                }
            } else {
                null
            } as? T
        }
    }
}
