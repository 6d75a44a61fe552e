/*
 * Passes the organization to the fragment's handleOrganisationSelected, first reloading
 * selectedRegion from the CURRENT_REGION preference when restoreRegion is false, so the region is
 * in place before the handler runs.
 */
package app.card2

import model.Organization

/** Sets current region then handles organization selection. */
class SaveOrganizationAction(
    private val restoreRegion: Boolean,
    private val fragment: LanleRiaFragment,
    private val organization: Organization,
) : () -> Unit {

    override fun invoke() {
        if (!restoreRegion) {
            fragment.selectedRegion = fragment.userPrefs.getString(
                fragment.context,
                "CURRENT_REGION",
            )
        }
        fragment.handleOrganisationSelected(organization)
    }
}
