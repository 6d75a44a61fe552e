package app.card2

/**
 * The card form opened when the card's workflow has the "check-card-exists" step: the
 * multi-step form of CardDetailFormFragment under its own name, which callers use for its tag
 * and to tell the screen apart.
 */
class CardFormFragment2 : CardDetailFormFragment() {
    companion object {
        const val TAG = "CardFormFragment2"
    }
}
