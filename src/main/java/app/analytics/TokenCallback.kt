/*
 * Stores the received string in OaidProvider.value first, then asks its loader to run onResult
 * when ready, so the value is set before onResult can run.
 */
package app.analytics

internal class TokenCallback(private val onResult: () -> Unit) : (String?) -> Unit {
    override fun invoke(result: String?) {
        OaidProvider.cachedOaid = result ?: ""
        OaidProvider.callWhenReady(onResult)
    }
}
