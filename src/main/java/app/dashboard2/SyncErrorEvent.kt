/*
 * Event holding a sync error's status, message and code.
 */
package app.dashboard2

data class SyncErrorEvent (
	private val status: String = "",
	private val errorMessage: String = "",
	val errorCode: String = ""
)
