/*
 * Another ClickListener that ignores onClose, taking no action at all.
 */
package com.dorbedex.dorbedex

import app.util.ClickListener

class NoOpActionTwo : ClickListener {
    override fun onClose() {
        // no operation
    }
}
