/*
 * Runs external commands under a deadline and stops processes by PID, then polls until they are
 * gone.
 */
package com.selrera.veyra.ports

import java.util.concurrent.TimeUnit

/** Run a command with a deadline. */
fun run(command: List<String>, timeoutSeconds: Long = 8, noMatchIsEmpty: Boolean = false): String {
    val process = ProcessBuilder(command)
        .redirectErrorStream(false)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()
    // Closing stdin gives the command end-of-input instead of leaving it waiting.
    process.outputStream.close()
    val output = StringBuilder()
    // Reading on a separate thread keeps a full output pipe from stalling the process before
    // waitFor returns; the daemon flag keeps it from holding the JVM open.
    val reader = Thread { output.append(process.inputStream.readBytes().decodeToString()) }.apply {
        isDaemon = true
        start()
    }
    if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
        process.destroyForcibly()
        throw CommandFailed("${command.first()} did not answer within $timeoutSeconds s")
    }
    // The join is bounded, so output still being read after two seconds is cut off.
    reader.join(2_000)
    val status = process.exitValue()
    // With noMatchIsEmpty, exit status 1 means "nothing matched"; every other nonzero status is a failure.
    if (status != 0 && (!noMatchIsEmpty || status != 1)) {
        throw CommandFailed("${command.first()} exited with $status")
    }
    return output.toString()
}

fun isAlive(pid: Long): Boolean =
    ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false)

private fun until(timeoutMs: Long, done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        if (done()) return true
        Thread.sleep(100)
    }
    // One last check after the deadline catches an exit during the final sleep.
    return done()
}

fun stopProcess(pid: Long, force: Boolean = false, platform: Platform = Platform.current): Boolean {
    // PIDs 4 and below and this JVM's own PID are always refused.
    require(pid > 4 && pid != ProcessHandle.current().pid()) { "That process can't be stopped." }
    if (platform == Platform.WINDOWS) {
        // Report a taskkill failure only if the process is still alive.
        try { run(listOf("taskkill", "/PID", pid.toString(), "/T", "/F")) } catch (error: CommandFailed) {
            if (isAlive(pid)) throw error
        }
    } else {
        ProcessHandle.of(pid).ifPresent { if (force) it.destroyForcibly() else it.destroy() }
    }
    // Returns whether the process exited within 3 s when forced or on Windows, otherwise within 4
    // s.
    return until(if (force || platform == Platform.WINDOWS) 3_000 else 4_000) { !isAlive(pid) }
}
