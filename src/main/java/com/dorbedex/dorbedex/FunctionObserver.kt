/*
 * Wraps a Kotlin function as a LiveData Observer and passes each changed value, which may be null,
 * straight to it.
 */
package com.dorbedex.dorbedex

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver<T>(
    private val function: Function1<T?, Unit>
) : Observer<T?>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    override fun onChanged(t: T?) {
        function.invoke(t)
    }

    /**
     * Observers count as equal when they wrap the same function, so wrapping one lambda twice
     * gives equal observers; hashCode uses the same delegate to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        return other is Observer<*> && other is FunctionAdapter
                && functionDelegate == other.functionDelegate
    }

    override fun hashCode(): Int {
        return functionDelegate.hashCode()
    }
}
