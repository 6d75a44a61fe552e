/*
 * Keeps a fixed-capacity LIFO stack of reusable instances: release pushes at index size, and
 * acquire pops the most recently released one, or returns null when empty.
 */
package app.pool

import androidx.core.util.Pools.Pool

internal open class BoundedPool<T : Any>(maxPoolSize: Int) : Pool<T> {

    init {
        if (maxPoolSize <= 0) {
            throw IllegalArgumentException("The max pool size must be > 0")
        }
    }

    private var size = 0
    private val pool = arrayOfNulls<Any>(maxPoolSize)

    @Suppress("UNCHECKED_CAST")
    override fun acquire(): T? {
        if (size > 0) {
            --size
            val lastPooledInstance = pool[size] as T
            // Clearing the slot stops the array from keeping a handed-out instance reachable.
            pool[size] = null
            return lastPooledInstance
        }
        return null
    }

    override fun release(instance: T): Boolean {
        // A double release throws IllegalStateException, found by a linear scan over the pooled
        // slots.
        check(!contains(instance)) { "Already in the pool!" }
        if (size < pool.size) {
            pool[size] = instance
            ++size
            return true
        }
        // A full pool stores nothing and returns false, leaving the instance with the caller.
        return false
    }

    // Compares by identity, not equals().
    private operator fun contains(o: T): Boolean {
        for (i in 0 until size) {
            if (pool[i] === o) {
                return true
            }
        }
        return false
    }
}
