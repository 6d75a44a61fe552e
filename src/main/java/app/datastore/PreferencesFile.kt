/*
 * Maps a store name to its file: "settings" becomes settings.preferences_pb in the app's DataStore
 * directory.
 */
package app.datastore

import android.content.Context
import androidx.datastore.dataStoreFile
import java.io.File

public fun Context.preferencesFile(name: String): File =
    this.dataStoreFile("$name.preferences_pb")
