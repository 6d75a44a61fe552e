/*
 * Resumes the card flow for a saved row once the region login it was given to calls refresh. It
 * opens the template list or submits directly, through the fragment's package-private members.
 */
package app.card2;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.region.Refreshable;

/**
 * Holds the fragment and row chosen before the region login, so refresh can act on them after that
 * login.
 */
class OrganisationSelectionCallback implements Refreshable {
    final boolean openCardDirectly;
    final int position;
    final OrganisationSearchFragment fragment;

    OrganisationSelectionCallback(OrganisationSearchFragment organisationSearchFragment, boolean openCardDirectly, int position) {
        this.fragment       = organisationSearchFragment;
        this.openCardDirectly   = openCardDirectly;
        this.position           = position;
    }

    @Override
    public void refresh() {
        // The flag mirrors pendingLoginFlag: true opens the template list with the first card's
        // name and terms, and false submits that row directly.
        if (openCardDirectly) {
            fragment.openCardFragment(
                    new CardTemplateListFragment(),
                    CardTemplateListFragment.TAG,
                    (FragmentActivity) fragment.context,
                    new Bundle(),
                    0,
                    fragment.organisations.get(position).getCards().get(0).getCardName(),
                    fragment.organisations.get(position).getCards().get(0).getTermsCondition(),
                    fragment.organisations.get(position)
            );
        } else {
            fragment.onItemSelected(position);
        }
    }

    @Override
    public void dismiss() {
    }
}
