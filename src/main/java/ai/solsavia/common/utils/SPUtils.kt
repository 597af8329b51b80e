/*
 * Static reads and writes of the SDK's own SharedPreferences (EmPrefs, file "EmConfig").
 */
package ai.solsavia.common.utils

import androidx.annotation.Keep
import app.analytics.EmPrefs

@Keep
class SPUtils private constructor() {

    companion object {
        /**
         * This is a getter, not a stored value, so each read asks EmPrefs.accessor for the
         * preferences again.
         */
        private val preferences get() = EmPrefs.accessor.getPreferences()

        @JvmStatic
        fun getString(key: String, defValue: String): String = preferences.getString(key, defValue) ?: defValue

        @JvmStatic
        fun putString(key: String, value: String?) = preferences.edit().putString(key, value).apply()

        @JvmStatic
        fun getLong(key: String, defValue: Long): Long = preferences.getLong(key, defValue)

        @JvmStatic
        fun putLong(key: String, value: Long) = preferences.edit().putLong(key, value).apply()

        @JvmStatic
        fun getInt(key: String, defValue: Int): Int = preferences.getInt(key, defValue)

        @JvmStatic
        fun putInt(key: String, value: Int) = preferences.edit().putInt(key, value).apply()

        @JvmStatic
        fun getBoolean(key: String, defValue: Boolean): Boolean = preferences.getBoolean(key, defValue)

        @JvmStatic
        fun putBoolean(key: String, value: Boolean) = preferences.edit().putBoolean(key, value).apply()
    }
}
