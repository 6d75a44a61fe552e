/*
 * Contract for a model with a non-null label and text form, and a validity check.
 */
package app.model;

import lombok.NonNull;

public interface ModelDescriptor {

    @NonNull
    String getLabel();

    @Override
    @NonNull
    String toString();

    boolean isValid();

}
