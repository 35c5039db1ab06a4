/*
 * Holds one adb call's exit code, raw output and stderr text.
 */
package com.selrera.veyra.devicelab

/**
 * What an adb call came back with. The output is kept as raw bytes; [text] decodes it as UTF-8.
 */
class AdbResult(val exit: Int, val bytes: ByteArray, val error: String) {
    /**
     * Decodes the bytes anew on every read and turns CRLF into LF.
     */
    val text: String get() = String(bytes, Charsets.UTF_8).replace("\r\n", "\n")
    val ok: Boolean get() = exit == 0
}
