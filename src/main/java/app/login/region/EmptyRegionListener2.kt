/*
 * Implements the shown ActionCallback methods as empty bodies; results, messages, cancel and done
 * events are ignored.
 */
package app.login.region

import app.util.ActionCallback as DialogListener
import model.Organization

internal class EmptyRegionListener2 : DialogListener {
    override fun onResult(
        tag: Int,
        selectData: String,
        selectDataUrl: String,
        organization: Organization
    ) {
    }

    override fun onMessage(input: CharSequence) {}
    override fun onCancel() {}
    override fun onDone() {}
}
