/*
 * Stores the port scanner's user options in portManagerVeyra.xml at application level. The
 * platform passes saved values to loadState and reads getState when saving, and callers read the
 * live State through get().
 */
package com.selrera.veyra.ports

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service

@Service(Service.Level.APP)
@com.intellij.openapi.components.State(name = "PortManagerVeyra", storages = [Storage("portManagerVeyra.xml")])
class PortsSettings : PersistentStateComponent<PortsSettings.State> {

    class State {
        var showSystem: Boolean = false
        var notifyOnStart: Boolean = true
        /**
         * PortsService limits this to 2–60 when it starts scanning.
         */
        var refreshSeconds: Int = 5
        var hiddenPorts: MutableSet<Int> = mutableSetOf()
    }

    private var state = State()

    override fun getState(): State = state

    override fun loadState(state: State) {
        this.state = state
    }

    companion object {
        fun get(): PortsSettings = service<PortsSettings>()
    }
}
