package app.util

/** Told which page indicator was tapped (CircleTabAdapter). */
interface DashboardListener {
    fun onIconClicked(position: Int)
}
