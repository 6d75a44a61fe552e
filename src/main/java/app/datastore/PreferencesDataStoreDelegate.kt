/*
 * Creates the DataStore lazily on the first property read using double-checked locking, then
 * returns that same instance for any Context.
 */
package app.datastore

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

internal class PreferencesDataStoreDelegate(
    private val name: String,
    private val serializer: ReplaceFileCorruptionHandler<Preferences>?,
    private val produceMigrations: (Context) -> List<DataMigration<Preferences>>,
    private val scope: CoroutineScope
) : ReadOnlyProperty<Context, DataStore<Preferences>> {

    /**
     * Volatile lets the unlocked fast path see a store that another thread published inside the
     * lock.
     */
    @Volatile
    private var store: DataStore<Preferences>? = null
    private val lock = Any()

    override operator fun getValue(
        thisRef: Context,
        property: KProperty<*>
    ): DataStore<Preferences> = store ?: synchronized(lock) {
        // Checked again under the lock so that two threads racing past the fast path create only
        // one store for the file.
        if (store == null) {
            // The application Context is captured so the store never holds the Activity that first
            // read it.
            val applicationContext = thisRef.applicationContext
            store = PreferenceDataStoreFactory.create(
                corruptionHandler = serializer,
                migrations = produceMigrations(applicationContext),
                scope = scope
            ) {
                applicationContext.preferencesFile(name)
            }
        }
        store!!
    }
}
