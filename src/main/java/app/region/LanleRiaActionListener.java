/*
 * The adapter-facing callbacks inherited from InvitationRepository, CardRepository and
 * ItemActionListener are default methods that only forward their arguments to this interface's own
 * abstract methods. The list implementing it supplies respondToInvitation, setSelectedPosition,
 * onLanleRiaSelected and onRegionInvitationSelected, and the adapter's calls reach those.
 */
package app.region;

import app.data.InvitationRepository;
import app.ui.InvitationAdapter;
import notifications.network.CardRepository;

/**
 * The card-invitation list (LanleRiaFragment) as InvitationAdapter's listener, under the names the
 * list uses for the adapter's calls.
 */
public interface LanleRiaActionListener extends InvitationRepository, CardRepository, ItemActionListener {
    void refreshCards();

    void onLanleRiaSelected(int position, String invitationId, String institutionId, boolean shouldDelete,
                            InvitationAdapter.InvitationHolder holder);

    void clearCurrentRegion();

    void setSelectedPosition(String invitationLink, Integer position);

    void respondToInvitation(String invitationId, String action);

    void onRegionInvitationSelected(int position, String invitationId, String institutionId, boolean shouldDelete);

    /**
     * The invitation id and action are passed to respondToInvitation unchanged and in the same
     * order.
     */
    @Override
    default void updateStatus(String invitationId, String action) { respondToInvitation(invitationId, action); }

    /**
     * The int position is boxed to setSelectedPosition's Integer, so it is never null on this
     * path.
     */
    @Override
    default void markAsViewed(String invitationLink, int position) { setSelectedPosition(invitationLink, position); }

    @Override
    default void onItemClick(int position, String invitationId, String institutionId, boolean shouldDelete,
                             InvitationAdapter.InvitationHolder holder) {
        onLanleRiaSelected(position, invitationId, institutionId, shouldDelete, holder);
    }

    /**
     * The holderless variant of onItemClick, sent to a separate handler.
     */
    @Override
    default void onItemAction(int position, String invitationId, String institutionId, boolean shouldDelete) {
        onRegionInvitationSelected(position, invitationId, institutionId, shouldDelete);
    }
}
