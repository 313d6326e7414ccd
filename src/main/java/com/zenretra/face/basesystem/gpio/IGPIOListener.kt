/*
 * Callback passed to IGPIORK.startListening, which receives each new GPIO value.
 */
package com.zenretra.face.basesystem.gpio

interface IGPIOListener {
    fun onNewValue(value: Int)
}
