/*
 * Holds per-field values, errors, hints and labels for a form plus a dirty flag, all reset
 * together by clearAll or its alias clearState.
 */
package formstate

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel

class FormStateViewModel(private val savedState: SavedStateHandle) : ViewModel() {

    companion object

    var isDirty: Boolean = false

    private val values = HashMap<String, String>()
    private val errors = HashMap<String, String>()
    private val hints = HashMap<String, String>()
    private val labels = HashMap<String, String>()

    /**
     * Each getter returns the live map rather than a copy, so callers see later changes and
     * clearAll empties what they hold.
     */
    fun getValues(): Map<String, String> {
        return values
    }

    fun getErrors(): Map<String, String> {
        return errors
    }

    fun getHints(): Map<String, String> {
        return hints
    }

    fun getLabels(): Map<String, String> {
        return labels
    }

    fun clearAll() {
        isDirty = false
        values.clear()
        errors.clear()
        hints.clear()
        labels.clear()
    }

    // The name CardDetailFormFragment calls
    fun clearState() = clearAll()
}
