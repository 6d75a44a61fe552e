/*
 * Adapts two supplied lambdas to ActionCallback: onCancel and onDone run them, while results and
 * messages are dropped.
 */
package app.card2

import model.Organization
import app.util.ActionCallback

/**
 * Relays organization-picker callbacks to the supplied cancel/done behavior.
 */
class OrganizationSelectionListener(
    private val cancelAction: () -> Unit,
    private val doneAction: () -> Unit,
) : ActionCallback {
    override fun onResult(id: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
    override fun onMessage(input: CharSequence) {}
    override fun onCancel() { cancelAction() }
    override fun onDone() { doneAction() }
}
