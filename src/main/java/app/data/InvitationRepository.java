package app.data;

/** Sends a card invitation's new status ("view", "archive") to the server (InvitationAdapter). */
public interface InvitationRepository {
    void updateStatus(String invitationId, String action);
}
