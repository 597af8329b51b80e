/*
 * Told when the close button is tapped.
 */
package ai.solsavia.web.view

interface OnCloseBtnClickListener {
    fun closeActivity()
}
