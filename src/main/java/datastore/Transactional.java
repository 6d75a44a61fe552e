/*
 * runInTransaction applies a suspending transform to T and resumes the continuation with the
 * result.
 */
package datastore;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public interface Transactional<T> {
    Object runInTransaction(Function2<? super T, ? super Continuation<? super T>, ? extends Object> transform, Continuation<? super T> continuation);
}
