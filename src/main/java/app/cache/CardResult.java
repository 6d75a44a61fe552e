/*
 * Holds a failed card reply's per-field errors for EventBus subscribers. CardSubmitter stores the
 * reply status in message and the action in code, and message has no getter.
 */
package app.cache;

import java.util.List;

import model.CardResponse;

public class CardResult {
    private String message;
    private List<CardResponse.FieldError> items;
    private String code;

    CardResult(String message, List<CardResponse.FieldError> data, String code) {
        this.message = message;
        this.items = data;
        this.code = code;
    }

    public List<CardResponse.FieldError> getItems() { return items; }
    public String getCode() { return code; }

}
