package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.card.Card;

/**
 * Answer of v02/issue-card: the card issued or updated (data), or why not: a message and code, or
 * the fields that need attention (errors).
 */
public class CardResponse {
    @Expose @SerializedName("status") private String status;
    @Expose @SerializedName("result") private String result;
    @Expose @SerializedName("message") private String message;
    @Expose @SerializedName("code") private String code;
    @Expose @SerializedName("errors") private List<FieldError> errors;
    @Expose @SerializedName("flags") private List<String> flags;
    @Expose @SerializedName("workflow-steps") private List<String> workflowSteps;
    @Expose @SerializedName("institution-id") private String instituteId;
    @Expose @SerializedName("iid") private String iid;
    @Expose @SerializedName("data") private Card card;
    @Expose @SerializedName("sso") private Sso sso;
    @Expose @SerializedName("next-step") private String nextStep;

    public String getStatus() { return status; }
    public String getResult() { return result; }
    public String getMessage() { return message; }
    public String getCode() { return code; }
    public List<FieldError> getErrors() { return errors; }
    public List<String> getFlags() { return flags; }
    public List<String> getWorkflowSteps() { return workflowSteps; }
    public List<String> getWorkflowList() { return workflowSteps; }
    public String getInstituteId() { return instituteId; }
    public String getIid() { return iid; }
    public Card getCard() { return card; }
    public Card getData() { return card; }
    public Card getCardDetails() { return card; }
    // The steps the app carries out next, e.g. "check-card-exists".
    public List<String> getOperations() { return workflowSteps; }
    public Card getDetails() { return card; }
    public List<String> getItems() { return workflowSteps; }
    public String getNextStep() { return nextStep; }

    /** A field of the request that the server refused, and why. */
    public Sso getSso() { return sso; }

    /** Where a card that needs single sign-on sends its holder to sign in. */
    public static class Sso {
        @Expose @SerializedName("sign-in-url") private String signInUrl;

        public String getSignInUrl() { return signInUrl; }
    }

    public static class FieldError {
        @Expose @SerializedName("field") private String field;
        @Expose @SerializedName("error") private String error;
        @Expose @SerializedName("code") private String code;

        public String getField() { return field; }
        public String getError() { return error; }
        public String getMessage() { return error; }
        public String getErrorMessage() { return error; }
        public String getCode() { return code; }
        public String getErrorCode() { return code; }
    }
}
