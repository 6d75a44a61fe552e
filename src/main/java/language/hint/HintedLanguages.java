/*
 * Immutable value holding a list of language strings and a fallback flag, built through the nested
 * Builder; equals and hashCode both use the two fields, so they stay consistent with each other.
 */
package language.hint;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayList;
import java.util.List;

public class HintedLanguages {
    private final List<String> languages;
    private final boolean fallbackEnabled;

    private HintedLanguages(List<String> languages, boolean fallbackEnabled) {
        // A null list fails here with the given message, so getLanguages and equals never see
        // null.
        this.languages = Preconditions.checkNotNull(languages, "Provided hinted languages can not be null");
        this.fallbackEnabled = fallbackEnabled;
    }

    public List<String> getLanguages() {
        // Returns the held list itself, so a caller that changes it also changes this object's
        // equality and hash.
        return languages;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof HintedLanguages)) {
            return false;
        }
        HintedLanguages otherHintedLanguages = (HintedLanguages) other;
        return languages.equals(otherHintedLanguages.getLanguages()) && fallbackEnabled == otherHintedLanguages.fallbackEnabled;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(new Object[]{languages, Boolean.valueOf(fallbackEnabled)});
    }

    public static class Builder {
        private List<String> languages = new ArrayList();
        private boolean fallbackEnabled = false;

        public HintedLanguages build() {
            return new HintedLanguages(languages, fallbackEnabled);
        }
    }
}
