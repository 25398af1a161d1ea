package app.badge

/**
 * Raised when no launcher takes the badge count.
 */
class BadgeException(message: String?) : Exception(message)
