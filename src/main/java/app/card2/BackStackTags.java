package app.card2;

/** Names of the fragment back-stack entries that the app pops back to. */
public final class BackStackTags {
    public static final String ORGANIZATION = "Organization";

    private BackStackTags() {
    }
}
