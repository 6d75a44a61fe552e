/*
 * Calls the given lambda on every invoke, with no caching of the owner.
 */
package app.card2

import androidx.lifecycle.ViewModelStoreOwner

/** viewModels() owner provider. */
class ViewModelOwnerProvider(private val owner: () -> ViewModelStoreOwner) : () -> ViewModelStoreOwner {
    override fun invoke(): ViewModelStoreOwner = owner()
}
