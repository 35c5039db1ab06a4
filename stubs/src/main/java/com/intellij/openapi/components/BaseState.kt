// Stand-in of the IntelliJ Platform's BaseState: properties held in memory, each a delegate with a default.
package com.intellij.openapi.components

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

abstract class BaseState {
    private class Value<T>(var value: T) : ReadWriteProperty<BaseState, T> {
        override fun getValue(thisRef: BaseState, property: KProperty<*>): T = value
        override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) { this.value = value }
    }

    protected fun property(defaultValue: Int): ReadWriteProperty<BaseState, Int> = Value(defaultValue)
    protected fun property(defaultValue: Boolean): ReadWriteProperty<BaseState, Boolean> = Value(defaultValue)
    protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> = Value(defaultValue)
}
