package com.selrera.veyra.devicelab

/**
 * How the device lab runs the `adb` that the Android SDK ships.
 */
interface Adb {
    /** Run `adb <args…>`, giving up after [timeoutMs]. Never throws on a bad exit; reports it. */
    fun run(args: List<String>, timeoutMs: Long): AdbResult
}
