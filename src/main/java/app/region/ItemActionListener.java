package app.region;

import app.ui.InvitationAdapter;

/** Taps on a card invitation whose region has no signed-in user (InvitationAdapter). */
public interface ItemActionListener {
    void onItemClick(int position, String invitationId, String institutionId, boolean shouldDelete,
                     InvitationAdapter.InvitationHolder holder);

    void onItemAction(int position, String invitationId, String institutionId, boolean shouldDelete);
}
