/*
 * Supplies CreationExtras for building a ViewModel, preferring the given producer's result and
 * otherwise using the activity's default extras.
 */
package com.dorbedex.dorbedex

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

class CreationExtrasProducer(
    private val extrasProducer: Function0<CreationExtras?>?,
    private val activity: ComponentActivity
) : Function0<CreationExtras> {

    override fun invoke(): CreationExtras {
        val producer = extrasProducer
        // A missing producer and a producer that returns null both fall back to the activity's
        // defaults.
        return if (producer != null) {
            producer() ?: activity.defaultViewModelCreationExtras
        } else {
            activity.defaultViewModelCreationExtras
        }
    }
}
