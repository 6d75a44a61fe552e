package formstate

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/** The choice made in the unsaved-changes dialog: true to leave the screen, false to stay. */
class DialogViewModel : ViewModel() {
    val leave = MutableLiveData<Boolean>()

    fun confirm() {
        leave.value = true
    }

    fun retry() {
        leave.value = false
    }
}
