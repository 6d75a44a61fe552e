/*
 * Carries a successful CardResponse to EventBus subscribers. getCard, getData and
 * getIssueCardResponse all return it, and getMessage returns the action string passed in.
 */
package app.cache;

import model.CardResponse;

public class CardSuccess {
    private CardResponse card;
    private String message;

    CardSuccess(CardResponse data, String action) {
        this.card = data;
        this.message = action;
    }

    public CardResponse getCard() { return card; }
    public CardResponse getData() { return card; }
    public CardResponse getIssueCardResponse() { return card; }
    public String getMessage() { return message; }
}
