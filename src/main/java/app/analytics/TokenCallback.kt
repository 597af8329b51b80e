/*
 * Stores the received string in OaidProvider.cachedOaid first, then asks OaidProvider.callWhenReady
 * to run onResult, so the value is set before onResult can run.
 */
package app.analytics

internal class TokenCallback(private val onResult: () -> Unit) : (String?) -> Unit {
    override fun invoke(result: String?) {
        OaidProvider.cachedOaid = result ?: ""
        OaidProvider.callWhenReady(onResult)
    }
}
