/*
 * Forwards the outcome of an SSO login to DeepLinkNavigationFragment. Finishing always opens the
 * dashboard, while cancelling routes the requested card's issue result only when the SSO settings
 * name a source IdP; result and message callbacks do nothing.
 */
package app.card2

import timber.log.Timber
import app.card.SsoSettings
import model.Organization
import app.util.ActionCallback
import app.cache.CardSuccess

/**
 * [ActionCallback] used by [DeepLinkNavigationFragment] during SSO login.
 * Opens the issue-card route or the dashboard.
 */
class LoginCallbackImpl(
    private val description: SsoSettings,
    private val navigationFragment: DeepLinkNavigationFragment,
    private val requestedCard: CardSuccess
) : ActionCallback {

    override fun onResult(resultCode: Int, selectData: String, selectDataUrl: String, organization: Organization) {}
    override fun onMessage(input: CharSequence) {}

    override fun onCancel() {
        // Routing failures are logged under the fragment's tag instead of being thrown to the
        // caller.
        try {
            if (description.sourceIdp != null) {
                navigationFragment.routeIssueCardResult(requestedCard)
            }
        } catch (e: Exception) {
            Timber.tag(DeepLinkNavigationFragment.TAG).e(e, "Error during SSO login")
        }
    }

    override fun onDone() {
        navigationFragment.navigateToDashboard()
    }
}
