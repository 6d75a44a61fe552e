/*
 * Supplies one shared stackless exception instance, or a new one per call when
 * StacklessException.testMode is set.
 */
package barcode;

public final class SingletonException extends StacklessException {

    private static final SingletonException instance = new SingletonException();

    private SingletonException() {
    }

    public static SingletonException getInstance() {
        return StacklessException.testMode ? new SingletonException() : instance;
    }
}
