/*
 * Shared string constants: the SDK version, the Play Store package name, the SP_ store name and
 * its keys for the app key, the init config and IDs, and META_APP_KEY.
 */
package ai.solsavia.common

import androidx.annotation.Keep

@Keep
class BaseConstants private constructor() {

    @Keep
    companion object {
        const val SDK_VERSION = "1.4.2"
        const val PKG_GP = "com.android.vending"

        const val SP_NAME = "EmConfig"
        const val SP_KEY_APP_KEY = "em_app_key"
        const val SP_KEY_INIT_CONFIG = "em_init_config"
        const val SP_KEY_SSID = "ssid"
        const val SP_KEY_CDID = "cdid"

        const val META_APP_KEY = "ai.solsavia.sdk.APP_KEY"
    }
}
