package app.api

/**
 * Data class, so equality and hashCode compare both name and value.
 */
data class NewNameValuePair(
    val name: String,
    val value: String,
)

// The names the HTTP base and the GatewayApi workers use for this pair
typealias NameValuePair = NewNameValuePair
typealias RequestParam = NewNameValuePair
