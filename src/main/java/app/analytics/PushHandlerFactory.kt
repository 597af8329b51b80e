/*
 * Serves as the lazy initializer behind PushNotificationHandler.instance; each invocation builds a
 * fresh handler.
 */
package app.analytics

internal object PushHandlerFactory : () -> PushNotificationHandler {
    private fun create(): PushNotificationHandler {
        return PushNotificationHandler()
    }

    override fun invoke(): PushNotificationHandler {
        return create()
    }
}
