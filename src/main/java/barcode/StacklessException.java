/*
 * Base for exceptions that return null from fillInStackTrace and so capture no stack; testMode is
 * true when the surefire.test.class.path property exists.
 */
package barcode;

public abstract class StacklessException extends Exception {
    protected static final boolean testMode = System.getProperty("surefire.test.class.path") != null;

    StacklessException() {
    }

    @Override
    public final Throwable fillInStackTrace() {
        return null;
    }
}
