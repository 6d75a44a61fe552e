package cardwidget

/**
 * Told whether the card just chosen for the home-screen widget is expired, so the widget
 * settings row can be dimmed (IdCardWidgetFragment).
 */
interface ExpiredStateListener {
    fun setRowEnabled(expired: Boolean)
}
