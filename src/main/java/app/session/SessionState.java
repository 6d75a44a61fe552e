/*
 * Kotlin-style interface whose refresh default delegates to DefaultImpls, which returns
 * Unit.INSTANCE at once, without suspending or changing any state.
 */
package app.session;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface SessionState {
    kotlin.time.Duration getScope();

    Double getTimeout();

    Boolean isEnabled();

    default Object refresh(Continuation<? super Unit> continuation) { return DefaultImpls.refresh(this, continuation); }

    final class DefaultImpls {
        public static Object refresh(SessionState sessionState, Continuation<? super Unit> continuation) {
            return Unit.INSTANCE;
        }
    }
}
