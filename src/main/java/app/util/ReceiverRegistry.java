/*
 * Registers broadcast receivers on a context while tracking them in a list shared by every
 * instance. Only tracked receivers are unregistered, so calling unregister for an unknown receiver
 * does nothing instead of reaching the context.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public class ReceiverRegistry {

    private final Context context;
    private ReceiverRegistry cachedInstance;
    /**
     * Static, so a receiver registered through one instance can be unregistered through another,
     * including the one getInstance returns.
     */
    private static final List<BroadcastReceiver> registeredReceivers = new ArrayList<>();

    public ReceiverRegistry(Context context) {
        this.context = context;
    }

    private boolean isRegistered(BroadcastReceiver receiver) {
        return ReceiverRegistry.registeredReceivers.contains(receiver);
    }

    /**
     * Caches a second registry per instance, built on the same context; it shares the static list.
     */
    public synchronized ReceiverRegistry getInstance() {
        if (null == cachedInstance) {
            cachedInstance = new ReceiverRegistry(this.context);
        }

        return cachedInstance;
    }

    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (!this.isRegistered(receiver)) {
            ReceiverRegistry.registeredReceivers.add(receiver);
        }

        // The context registration runs on every call, even for a receiver that is already
        // tracked.
        return this.context.registerReceiver(receiver, filter);
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        // Untracked receivers are skipped; Android's unregisterReceiver throws
        // IllegalArgumentException for receivers it does not know.
        if (this.isRegistered(receiver)) {
            ReceiverRegistry.registeredReceivers.remove(receiver);
            this.context.unregisterReceiver(receiver);
        }
    }
}
