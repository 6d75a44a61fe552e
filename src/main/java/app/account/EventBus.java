/*
 * Holds a single Otto Bus for the app; every getBus call returns that same instance.
 */
package app.account;

import com.squareup.otto.Bus;

public final class EventBus {

    public static final EventBus instance = new EventBus();

    private static final Bus bus = new Bus();

    private EventBus() {
    }

    public static final Bus getBus() {
        return bus;
    }
}
