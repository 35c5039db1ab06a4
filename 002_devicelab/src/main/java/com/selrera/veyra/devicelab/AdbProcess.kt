/*
 * Runs one adb process per call. Two daemon threads drain stdout and stderr so that neither pipe
 * fills up and stalls the child. The call waits up to the timeout, then kills the process.
 */
package com.selrera.veyra.devicelab

import java.util.concurrent.TimeUnit

/** Runs adb as a real process, one per [run]. */
class AdbProcess(val path: String) : Adb {
    override fun run(args: List<String>, timeoutMs: Long): AdbResult {
        val process = ProcessBuilder(listOf(path) + args).redirectErrorStream(false).start()
        // Closing stdin tells adb that no input will come.
        process.outputStream.close()
        val error = StringBuilder()
        val errs = Thread { runCatching { error.append(process.errorStream.bufferedReader().readText()) } }
            .apply { isDaemon = true; start() }
        var bytes = ByteArray(0)
        val out = Thread { runCatching { bytes = process.inputStream.readBytes() } }
            .apply { isDaemon = true; start() }
        if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly()
            // A timeout reports exit -1 and no output. The seconds round down, so 1500 ms shows as
            // 1 s.
            return AdbResult(-1, ByteArray(0), "adb didn't answer within ${timeoutMs / 1000} s")
        }
        // Don't wait on the readers forever.
        out.join(2000)
        errs.join(2000)
        return AdbResult(process.exitValue(), bytes, error.toString().trim())
    }
}
