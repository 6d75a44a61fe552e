/*
 * Listener for the second no-connection case: like PopBackCallback, only onDone acts, popping the
 * host activity's back stack, and the other callbacks do nothing.
 */
package app.settings

import app.util.ActionCallback as DialogListener
import model.Organization

class PopBackCallbackAlt(val fragment: InfoWebViewFragment) : DialogListener {
    override fun onResult(index: Int, selectData: String, selectDataUrl: String, organization: Organization) {
    }

    override fun onMessage(input: CharSequence) {
    }

    override fun onCancel() {
    }

    override fun onDone() {
        fragment.activity!!.getSupportFragmentManager().popBackStack()
    }

}
