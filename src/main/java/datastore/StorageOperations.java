/*
 * Suspending storage contract for T: check whether an item exists, update it and return the
 * result, or clear everything.
 */
package datastore;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface StorageOperations<T> {

    Object exists(T item, Continuation<? super Boolean> continuation);

    Object update(T item, Continuation<? super T> continuation);

    Object clear(Continuation<? super Unit> continuation);

}
