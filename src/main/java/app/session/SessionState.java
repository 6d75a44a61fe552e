package app.session;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface SessionState {
    vf.a_2 getScope();

    Double getTimeout();

    Boolean isEnabled();

    Object refresh(Continuation<? super Unit> continuation);

    /**
     * Holds the default body of the Kotlin interface method: refresh does nothing unless an
     * implementation overrides it.
     */
    final class DefaultImpls {
        /**
         * Completes at once with Unit and never touches the session.
         */
        public static Object refresh(SessionState sessionState, Continuation<? super Unit> continuation) {
            return Unit.INSTANCE;
        }
    }
}
