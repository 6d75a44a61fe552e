/*
 * A function object that returns the activity's default ViewModelProvider.Factory, read at each
 * invocation rather than at construction.
 */
package com.dorbedex.dorbedex

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider

class DefaultFactoryProducer(
    private val activity: ComponentActivity
) : Function0<ViewModelProvider.Factory> {

    override fun invoke(): ViewModelProvider.Factory {
        return activity.defaultViewModelProviderFactory
    }
}
