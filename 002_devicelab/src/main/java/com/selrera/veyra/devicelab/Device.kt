/*
 * Models one row of the device listing and derives its online state, its kind and a display label
 * from it.
 */
package com.selrera.veyra.devicelab

/** A device as `adb devices -l` describes it. */
data class Device(val serial: String, val state: String, val model: String?, val product: String?) {
    /**
     * Only the "device" state counts as online.
     */
    val online: Boolean get() = state == "device"
    val emulator: Boolean get() = serial.startsWith("emulator-") || product?.startsWith("sdk_") == true

    /** "sdk gphone64 arm64 (emulator)", "Pixel 8 (device)". */
    val label: String
        get() {
            // Underscores become spaces and x86 64 is then rejoined, so sdk_gphone64_x86_64 reads
            // sdk gphone64 x86_64. With no model, the serial is shown.
            val name = model?.replace('_', ' ')?.replace("x86 64", "x86_64") ?: serial
            val kind = if (emulator) "emulator" else "device"
            return when (state) {
                "device" -> "$name ($kind)"
                "offline" -> "$name: offline"
                "unauthorized" -> "$name: allow USB debugging on the phone"
                else -> "$name: $state"
            }
        }
}
