/*
 * Callback for the AddRequestFragment error dialog: only onDone acts, popping the activity's back
 * stack at once; the fragment must still be attached.
 */
package app.card2

import model.Organization
import app.util.ActionCallback

class ErrorDismissCallback(private val fragment: AddRequestFragment) : ActionCallback {
    override fun onResult(id: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
    override fun onMessage(input: CharSequence) {}
    override fun onCancel() {}
    override fun onDone() {
        fragment.activity!!.supportFragmentManager.popBackStackImmediate()
    }
}
