/*
 * Declares a message-bus topic carrying a no-argument state-change callback.
 */
package com.selrera.veyra.aura

import com.intellij.util.messages.Topic

/** Notified when the aura state changes. */
fun interface AuraListener {
    fun auraChanged()

    companion object {
        // Exposes TOPIC as a static field so Java callers can reach it.
        @JvmField
        val TOPIC: Topic<AuraListener> = Topic.create("Aura Veyra changed", AuraListener::class.java)
    }
}
