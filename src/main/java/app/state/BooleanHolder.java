package app.state;

/** A boolean a method fills in for its caller. */
public class BooleanHolder {
    private boolean value;

    public void set(boolean value) {
        this.value = value;
    }
}
