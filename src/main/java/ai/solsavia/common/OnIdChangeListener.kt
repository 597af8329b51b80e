/*
 * Told when the server assigns the device a new id (ssid).
 */
package ai.solsavia.common

interface OnIdChangeListener {
    fun onIdChange(id: String?)
}
