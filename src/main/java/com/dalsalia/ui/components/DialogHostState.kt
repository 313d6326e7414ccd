/*
 * Keeps dialog content in an observable map keyed by ids from a counter; callers keep the id that
 * register returns and pass it to unregister.
 */
package com.dalsalia.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf

/** Holds registered dialog content, keyed by id; drawn by [DialogHost]. */
class DialogHostState {
    private var nextId = 0
    internal val entries = mutableStateMapOf<Int, @Composable () -> Unit>()

    val hasDialogs: Boolean
        get() = entries.isNotEmpty()

    fun register(content: @Composable () -> Unit): Int {
        // Ids only rise, so DialogHost draws newer dialogs after older ones.
        val id = nextId++
        entries[id] = content
        return id
    }

    fun unregister(id: Int) {
        entries.remove(id)
    }
}
