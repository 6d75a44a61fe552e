/*
 * Builds Android Handlers that can post asynchronous messages and exposes a main-thread coroutine
 * dispatcher built on one. The exported dispatcher is null if any step of creating it throws.
 */
@file:JvmName("f_2")

package xf

import android.os.Build
import android.os.Handler
import android.os.Handler.Callback
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

@Volatile
private var choreographer: Choreographer? = null

// Main-thread dispatcher, or null when it can't be created
@JvmField
val a: HandlerDispatcher? = runCatching { a(Looper.getMainLooper(), true).asCoroutineDispatcher() }.getOrNull()

/**
 * Async messages are not held back by sync barriers. API 28+ calls Handler.createAsync by
 * reflection, and older versions use the hidden constructor, falling back to a plain Handler if it
 * is absent.
 */
fun a(looper: Looper, async: Boolean): Handler
{
    if (async) {
        return if (Build.VERSION.SDK_INT >= 28) {
            val createAsync = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java);
            createAsync.invoke(null, looper) as Handler
        } else {
            try {
                // Boolean::class.java is the primitive boolean type, matching the constructor's
                // third parameter.
                val constructor = Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Callback::class.java,
                    Boolean::class.java
                )
                constructor.newInstance(looper, null, true)
            } catch (e: NoSuchMethodException) {
                // Fallback to the synchronous constructor
                Handler(looper)
            }
        }
    }

    return Handler(looper)
}
