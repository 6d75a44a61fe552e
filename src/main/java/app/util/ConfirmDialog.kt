package app.util

/** The names some screens use for the app's dialog factory and its callback. */
typealias ConfirmDialog = AppDialogs

typealias DialogListener = ActionCallback
