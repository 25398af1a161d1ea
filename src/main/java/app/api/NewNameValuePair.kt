package app.api

/**
 * Data class, so equality and hashCode compare both name and value.
 */
data class NewNameValuePair(
    val name: String,
    val value: String,
)
