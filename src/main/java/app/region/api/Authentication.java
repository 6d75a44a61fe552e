package app.region.api;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/** How the identifier of a key registration was sealed: the cipher's tag and algorithm. */
public class Authentication {
    @Expose @SerializedName("tag") private String tag;
    @Expose @SerializedName("algorithm") private String algorithm;

    public void setTag(String tag) { this.tag = tag; }
    public void setAlgorithm(String algorithm) { this.algorithm = algorithm; }
}
