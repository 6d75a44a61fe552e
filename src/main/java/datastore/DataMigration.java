package datastore;

import coroutines.Continuation;

public interface DataMigration<T> {
    /**
     * Continuation-passing form. The migrated value of type T is delivered through the
     * continuation.
     */
    Object migrate(MigrationScope scope, Continuation<? super T> continuation);
}
