/*
 * Suspending migration contract: migrate takes the current T and resumes with a T.
 */
package datastore;

import kotlin.coroutines.Continuation;

public interface DataMigration<T> {
    Object migrate(T scope, Continuation<? super T> continuation);
}
