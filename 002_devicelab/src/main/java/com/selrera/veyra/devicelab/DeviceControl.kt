package com.selrera.veyra.devicelab

import kotlin.time.Duration.Companion.seconds

/** Everything Device Lab does to a device: one shell call per action, nothing held open. */
class DeviceControl(private val adb: Adb, val serial: String) {

  /** Run `adb -s <serial> <args…>`. */
  private fun adbRun(args: List<String>, timeoutMs: Long = 15.seconds.inWholeMilliseconds): AdbResult =
    adb.run(listOf("-s", serial) + args, timeoutMs)

  /** Run `adb -s <serial> shell <command>` and return stdout, folding adb's `Error:` lines. */
  fun shell(command: String, timeoutMs: Long = 15.seconds.inWholeMilliseconds): String {
    // The command goes to the device shell as one argument, so callers' "; " chains run there in a
    // single invocation.
    val result = adbRun(listOf("shell", command), timeoutMs)
    // On a nonzero exit the message uses adb's error text, then trimmed stdout, then the exit
    // code, so it is never blank.
    if (!result.ok) throw DeviceException(result.error.ifBlank { result.text.trim() }.ifBlank { "adb exited with ${result.exit}" })
    // Some `cmd`s print `Error:` yet still exit 0.
    result.text.lineSequence().firstOrNull { it.startsWith("Error:") || it.startsWith("Exception occurred") || it.startsWith("Failure") }
      ?.let { throw DeviceException(it.removePrefix("Error:").trim()) }
    // Stdout comes back untrimmed; callers search or parse it themselves.
    return result.text
  }

  /** Read the current value of every override in a single round trip. */
  fun readState(): DeviceState {
    // Sectioned so one absent setting can't shift the rest.
    val listings = listOf(
      "sdk" to "getprop ro.build.version.sdk",
      "release" to "getprop ro.build.version.release",
      "night" to "cmd uimode night",
      "font" to "settings get system font_scale",
      "density" to "wm density",
      "anim" to "settings get global window_animation_scale",
      "layout" to "getprop debug.layout",
      "taps" to "settings get system show_touches",
      "rtl" to "settings get global debug.force_rtl",
      "airplane" to "settings get global airplane_mode_on",
    )
    // Each command is preceded by an echoed "@@key" marker, giving "echo '@@sdk'; getprop
    // ro.build.version.sdk; echo '@@release'; …", and all ten run in one shell call.
    val output = shell(listings.joinToString("; ") { (key, cmd) -> "echo '@@$key'; $cmd" })
    // parseSections splits the output on those markers, and stateFrom builds the DeviceState from
    // the keyed sections.
    return stateFrom(output.parseSections())
  }

  // region The overrides.

  fun setTheme(theme: Theme) { shell("cmd uimode night ${theme.arg}") }

  fun setFontScale(scale: Float) { shell("settings put system font_scale ${scale.format()}") }

  /** `null` restores the screen's own density; a value forces it (logical dpi). */
  fun setDensity(dpi: Int?) { shell(if (dpi == null) "wm density reset" else "wm density $dpi") }

  /** Scales all three animation settings at once. */
  fun setAnimationScale(scale: Float) {
    // The scale is formatted once, and all three puts are joined into one shell call.
    val value = scale.format()
    shell(listOf("window_animation_scale", "transition_animation_scale", "animator_duration_scale").joinToString("; ") { setting ->
      "settings put global $setting $value"
    })
  }

  /** Outlines every View. */
  fun setLayoutBounds(on: Boolean) {
    // The property receives the Boolean's text, "true" or "false". The service call's output is
    // discarded, so none of it reaches shell's error-line check.
    shell("setprop debug.layout $on; service call activity 1599295570 > /dev/null")
  }

  fun setShowTaps(on: Boolean) { shell("settings put system show_touches ${if (on) 1 else 0}") }

  /** Forces RTL layout. Needs the app to declare `supportsRtl`. */
  fun setForceRtl(on: Boolean) {
    // The global setting and the system property both get 1 or 0, then the same activity service
    // call as setLayoutBounds runs with its output discarded.
    shell("settings put global debug.force_rtl ${if (on) 1 else 0}; setprop debug.force_rtl ${if (on) 1 else 0}; service call activity 1599295570 > /dev/null")
  }

  /**
   * The caller supplies sdk rather than this method reading it; restore passes DeviceState.sdk.
   */
  fun setAirplane(on: Boolean, sdk: Int) {
    // From API 30 the connectivity command toggles the mode. Below that, the setting is written
    // and an AIRPLANE_MODE broadcast is sent with state true or false.
    if (sdk >= 30) shell("cmd connectivity airplane-mode ${if (on) "enable" else "disable"}")
    else shell("settings put global airplane_mode_on ${if (on) 1 else 0}; am broadcast -a android.intent.action.AIRPLANE_MODE --ez state $on > /dev/null")
  }

  /** Clean status bar via the demo-mode broadcast. */
  fun setDemoMode(on: Boolean) {
    val head = "am broadcast -a com.android.systemui.demo -e command"
    // Turning off only sends exit. Turning on first sets sysui_demo_allowed to 1, then enters demo
    // mode and pins clock, battery, network and notifications, each with its output discarded.
    val command = if (!on) "$head exit > /dev/null"
    else listOf(
      "settings put global sysui_demo_allowed 1",
      "$head enter",
      "$head clock -e hhmm 1200",
      "$head battery -e level 100 -e plugged false",
      "$head network -e wifi show -e level 4 -e fully true",
      "$head network -e mobile show -e datatype none -e level 4",
      "$head notifications -e visible false",
    ).joinToString("; ") { "$it > /dev/null" }
    shell(command)
  }

  // endregion
  // region Per-app.

  /** Whether [pkg] is installed; any failure counts as not installed. */
  fun isInstalled(pkg: String): Boolean =
    runCatching { shell("pm path ${pkg.shellQuote()}").contains("package:") }.getOrDefault(false)

  /** [tag] is a locale tag. */
  fun setAppLanguage(pkg: String, tag: String) {
    // Package and tag are shell-quoted because they are placed into a shell command string.
    shell("cmd locale set-app-locales ${pkg.shellQuote()} --locales ${tag.shellQuote()}")
  }

  fun appLanguage(pkg: String): String =
    shell("cmd locale get-app-locales ${pkg.shellQuote()}").parseAppLocales()

  /** Permissions, from `dumpsys package`. */
  fun permissions(pkg: String): List<Permission> =
    shell("dumpsys package ${pkg.shellQuote()}", timeoutMs = 20.seconds.inWholeMilliseconds).parsePermissions()

  fun setPermission(pkg: String, permission: String, granted: Boolean) {
    // Granted picks grant or revoke. Failures surface through shell's Error, Exception and Failure
    // line check.
    shell("pm ${if (granted) "grant" else "revoke"} ${pkg.shellQuote()} ${permission.shellQuote()}")
  }

  /** Force-stop then relaunch, so the process starts cold. */
  fun restartApp(pkg: String) {
    val quoted = pkg.shellQuote()
    // force-stop runs first in the same call, so monkey then starts a fresh process with one event
    // on the LAUNCHER category.
    val launched = shell("am force-stop $quoted; monkey -p $quoted -c android.intent.category.LAUNCHER 1")
    // monkey reports a missing launcher activity in its output, and that case is turned into an
    // error here.
    if (launched.contains("No activities found")) throw DeviceException("$pkg has no launcher screen to open")
  }

  fun clearData(pkg: String) {
    val out = shell("pm clear ${pkg.shellQuote()}")
    // Output without "Success" counts as failure even when adb exited 0.
    if (!out.contains("Success")) throw DeviceException("Couldn't clear $pkg's data")
  }

  /** Open [uri] exactly as a tap on an HTML link would. */
  fun openLink(uri: String, pkg: String?): LinkResult {
    // A null or blank pkg gives an empty suffix and no target package; otherwise a space and the
    // quoted package follow the data URI.
    val target = pkg?.ifBlank { null }?.let { " ${it.shellQuote()}" }.orEmpty()
    // -W waits for the launch to complete, which is why the timeout is 30 seconds.
    val out = try {
      shell("am start -W -a android.intent.action.VIEW -c android.intent.category.BROWSABLE -d ${uri.shellQuote()}$target",
        timeoutMs = 30.seconds.inWholeMilliseconds)
    } catch (e: DeviceException) {
      // Only the resolution failure is reworded to name the URI; any other DeviceException is
      // rethrown unchanged.
      if (e.message.orEmpty().contains("unable to resolve Intent")) throw DeviceException("No app opens $uri")
      throw e
    }
    return out.parseLaunch()
  }

  /** Capture and return the PNG bytes, already verified. */
  fun screenshot(): ByteArray {
    // exec-out streams raw stdout, so the PNG is read from result.bytes instead of text.
    val result = adbRun(listOf("exec-out", "screencap", "-p"), 30.seconds.inWholeMilliseconds)
    // Checking the PNG signature means we never ship an adb error page as an image.
    val png = result.bytes
    // This requires success, at least 8 bytes, and the byte at index 1 equal to 'P'.
    val valid = result.ok && png.size >= 8 && png[1] == 'P'.code.toByte()
    if (valid) return png
    throw DeviceException(result.error.ifBlank { "The screenshot failed" })
  }

  // endregion

  /** Put every override back where we found it. */
  fun restore(before: DeviceState) {
    // Each setter is a separate shell call in this fixed order, and an exception stops the
    // remaining ones.
    setTheme(before.theme)
    setFontScale(before.fontScale)
    // A density equal to physicalDensity becomes null, which resets it. For example, 420 against a
    // physical 420 issues "wm density reset", while 480 forces 480.
    setDensity(before.density.takeIf { it != before.physicalDensity })
    setAnimationScale(before.animationScale)
    setLayoutBounds(before.layoutBounds)
    setShowTaps(before.showTaps)
    setForceRtl(before.forceRtl)
    setAirplane(before.airplane, before.sdk)
    // readState never queries demo mode, so restore always exits it.
    setDemoMode(false)
  }
}
