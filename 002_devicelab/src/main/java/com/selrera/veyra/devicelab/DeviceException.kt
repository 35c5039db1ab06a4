/*
 * An Exception subclass that passes its message straight through.
 */
package com.selrera.veyra.devicelab

class DeviceException(message: String) : Exception(message)
