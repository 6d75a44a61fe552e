/*
 * Returns the activity's ViewModelStore each time it is invoked, for code that expects the store
 * as a function.
 */
package com.dorbedex.dorbedex

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreProducer(
    private val activity: ComponentActivity
) : Function0<ViewModelStore> {

    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
