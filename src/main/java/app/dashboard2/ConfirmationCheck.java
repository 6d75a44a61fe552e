/*
 * Decides from a confirmation flag whether an action should go ahead.
 */
package app.dashboard2;

public interface ConfirmationCheck {
    boolean shouldProceed(boolean confirmed);
}
