package app.login

/**
 * Reports either a plain close or a result map with string keys.
 */
interface ResultCallback {
    fun onClosed()
    fun onResult(result: Map<String, Any?>)
}
