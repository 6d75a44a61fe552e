package notifications.network;

/** Told which invitation (its link and row) is being marked viewed (InvitationAdapter). */
public interface CardRepository {
    void markAsViewed(String invitationLink, int position);
}
