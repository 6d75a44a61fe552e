/*
 * A ClickListener whose onClose does nothing, for use where a listener is required.
 */
package com.dorbedex.dorbedex

import app.util.ClickListener

class NoOpActionOne : ClickListener {
    override fun onClose() {
        // No operation
    }
}
