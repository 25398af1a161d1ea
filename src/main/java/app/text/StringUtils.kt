package app.text

/**
 * Message text helpers for alerts.
 */
object StringUtils {
    /** The message with its format arguments filled in (none: the text as given). */
    @JvmStatic
    fun formatMessage(format: String, vararg args: Any?): String =
        if (args.isEmpty()) format else String.format(format, *args)
}
