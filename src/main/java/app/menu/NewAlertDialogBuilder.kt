package app.menu

/** The log file screen and the main controller build their alerts under this name. */
typealias NewAlertDialogBuilder = ThemedAlertBuilder
