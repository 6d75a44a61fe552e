package datastore;

import coroutines.Continuation;
import flow.Flow;
import functions.SuspendFunction2;

public interface DataStore<T> {
    Flow<T> getData();
    /**
     * The transform maps the current value to a new one. The result is delivered through the
     * continuation.
     */
    Object updateData(SuspendFunction2<? super T, ? super Continuation<? super T>, ? extends Object> transform, Continuation<? super T> continuation);
}
