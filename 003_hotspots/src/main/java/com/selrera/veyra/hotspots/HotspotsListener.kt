/*
 * Message-bus topic whose subscribers receive a bare changed() call, carrying no data.
 */
package com.selrera.veyra.hotspots

import com.intellij.util.messages.Topic

fun interface HotspotsListener {
    fun changed()

    companion object {
        @JvmField
        val TOPIC = Topic.create("Hotspots Veyra", HotspotsListener::class.java)
    }
}
