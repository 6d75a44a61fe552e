package app.card2

/**
 * The card form opened for the create-card, update-card, upload-photo and confirm-update steps:
 * the multi-step form of CardDetailFormFragment under its own name, which callers use for its
 * tag and to tell the screen apart.
 */
class CardEditFragment : CardDetailFormFragment() {
    companion object {
        const val TAG = "CardEditFragment"
    }
}
