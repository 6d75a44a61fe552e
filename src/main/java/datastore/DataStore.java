/*
 * Suspending store of T: getData exposes a Flow, and updateData applies a suspending transform.
 */
package datastore;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;
import kotlin.jvm.functions.Function2;

public interface DataStore<T> {
    Flow<T> getData();
    Object updateData(Function2<? super T, ? super Continuation<? super T>, ? extends Object> transform, Continuation<? super T> continuation);
}
