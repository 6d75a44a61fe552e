/*
 * Display contract for one Card in several states, plus an enabled toggle and a plain text
 * message.
 */
package app.cache;

import app.card.Card;

public interface CardView2 {
    void showCard(Card card);

    void showCardList(Card card);

    void showCardDetail(Card card);

    void showCardError(Card card);

    void showCardAdded(Card card);

    void showCardRemoved(Card card);

    void setEnabled2(boolean isEnabled);

    void showCardUpdated(Card card);

    void showMessage(String message);
}
