/*
 * Converts T to and from streams: a default value, plus suspending readFrom and writeTo that
 * complete through the Continuation.
 */
package datastore;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.io.InputStream;
import java.io.OutputStream;

public interface Serializer<T> {
    T getDefaultValue();
    Object readFrom(InputStream input, Continuation<? super T> continuation);
    Object writeTo(T item, OutputStream output, Continuation<? super Unit> continuation);
}
