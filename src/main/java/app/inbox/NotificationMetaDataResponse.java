/*
 * Gson fills the outer fields and the nested MetaData object from the fetch-meta-data JSON. The
 * counts are read in two steps, getMetaData() and then its getters, so a caller has to check the
 * outer object for null first, because an answer without a meta-data key leaves it null.
 */
package app.inbox;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** Answer of v02/fetch-meta-data: unread messages (count) and open card invitations (lanleRia). */
public class NotificationMetaDataResponse {
    @Expose @SerializedName("status") private String status;
    @Expose @SerializedName("error-code") private String errorCode;
    @Expose @SerializedName("error-message") private String errorMessage;
    @Expose @SerializedName("meta-data") private MetaData metaData;

    public String getStatus() { return status; }
    public String getErrorCode() { return errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public MetaData getMetaData() { return metaData; }

    public static class MetaData {
        /**
         * Both counts are boxed Integers, so a missing key gives null rather than 0.
         */
        @Expose @SerializedName("count") private Integer count;
        @Expose @SerializedName("lanle-ria") private Integer lanleRia;

        public Integer getCount() { return count; }
        public Integer getLanleRia() { return lanleRia; }
    }
}
