/*
 * Checks Device Lab's rules without a device. It covers where adb is looked for and how device
 * listings, labels and one-shell-call state dumps are read. It also covers which shell commands
 * DeviceControl sends and how failures become DeviceException messages, the launch, permission and
 * locale parsers, and how deep links and application ids are gathered from project files. FakeAdb
 * answers each call with a chosen AdbResult and records the command line, so tests check both what
 * is sent and how replies are read.
 */
package com.selrera.veyra.devicelab

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

/** The rules Device Lab's jobs rest on: finding adb, reading adb's and the device's answers, the project's ids and links. */
class DeviceLabRulesTest {

    /** Answers every adb call with [reply] and records the shell command lines. */
    private class FakeAdb(val reply: (List<String>) -> AdbResult = { AdbResult(0, ByteArray(0), "") }) : Adb {
        val commands = mutableListOf<String>()
        // Drops the first two arguments, so each recorded line starts at the adb subcommand, such
        // as shell.
        override fun run(args: List<String>, timeoutMs: Long): AdbResult { commands += args.drop(2).joinToString(" "); return reply(args) }
    }

    private fun out(text: String, exit: Int = 0, error: String = "") = AdbResult(exit, text.toByteArray(), error)

    @Test
    fun `findAdb takes the chosen path, then local properties, ANDROID_HOME, ANDROID_SDK_ROOT, the default SDK, then PATH`() {
        val project = Files.createTempDirectory("dl").toFile()
        // The commented line is skipped. The doubled backslash is unescaped as in a properties
        // file, giving /local\sdk.
        File(project, "local.properties").writeText("#sdk.dir=/no\nsdk.dir=/local\\\\sdk\n")
        val env = mapOf("ANDROID_HOME" to "/home-sdk", "ANDROID_SDK_ROOT" to "/root-sdk", "PATH" to "/bin1::/bin2")
        val present = mutableListOf("/chosen/adb", "/local\\sdk/platform-tools/adb", "/home-sdk/platform-tools/adb",
            "/root-sdk/platform-tools/adb", "/u/Android/Sdk/platform-tools/adb", "/bin2/adb")
        // Each round removes the path just found from present, so the next call returns the next
        // candidate. The sequence ends when findAdb returns null.
        val order = generateSequence {
            findAdb("/chosen/adb", project.path, env, "/u", windows = false, mac = false) { it.path in present }
                ?.also { present.remove(it) }
        }.toList()
        assertEquals(listOf("/chosen/adb", "/local\\sdk/platform-tools/adb", "/home-sdk/platform-tools/adb",
            "/root-sdk/platform-tools/adb", "/u/Android/Sdk/platform-tools/adb", "/bin2/adb"), order)
        // A blank chosen path is ignored; on mac the default SDK is under Library/Android/sdk.
        assertEquals("/u/Library/Android/sdk/platform-tools/adb",
            findAdb(" ", null, emptyMap(), "/u", windows = false, mac = true) { true })
        // On Windows the default SDK is under LOCALAPPDATA and the binary is adb.exe.
        assertEquals(File(File("C:\\L\\Android\\Sdk", "platform-tools"), "adb.exe").path,
            findAdb(null, null, mapOf("LOCALAPPDATA" to "C:\\L"), "/u", windows = true, mac = false) { "adb.exe" in it.path })
        // On Windows only adb.exe is looked for, so a check that accepts just adb finds nothing.
        assertNull(findAdb(null, null, mapOf("PATH" to "/bin"), "/u", windows = true, mac = false) { it.name == "adb" })
        // The properties escapes \: and \\ are undone, and a blank sdk.dir counts as none.
        assertEquals("C:\\Users\\a\\Sdk", sdkDirFromLocalProperties("sdk.dir=C\\:\\\\Users\\\\a\\\\Sdk"))
        assertNull(sdkDirFromLocalProperties("sdk.dir=  \n"))
    }

    @Test
    fun `parseDevices reads serial, state, model and product, skipping headers and short rows`() {
        // The daemon banner, the list header and the one-field row are skipped. Model and product
        // come from their key:value fields and are null when absent.
        val devices = parseDevices("""
            * daemon started successfully
            List of devices attached
            emulator-5554          device product:sdk_gphone64_x86_64 model:sdk_gphone64_x86_64 transport_id:1
            R5CT1 unauthorized usb:1-1 transport_id:2
            lonely
        """.trimIndent())
        assertEquals(listOf(Device("emulator-5554", "device", "sdk_gphone64_x86_64", "sdk_gphone64_x86_64"),
            Device("R5CT1", "unauthorized", null, null)), devices)
    }

    @Test
    fun `a device's label names it and says what to do when it isn't online`() {
        // Labels turn underscores into spaces. An emulator- serial or an sdk product such as
        // sdk_phone marks an emulator. A device that is not online shows its serial with a hint or
        // its raw state.
        assertEquals("sdk gphone64 x86_64 (emulator)", Device("emulator-5554", "device", "sdk_gphone64_x86_64", null).label)
        assertEquals("Pixel 8 (device)", Device("R5", "device", "Pixel_8", "shiba").label)
        assertEquals("Pixel 8 (emulator)", Device("x", "device", "Pixel_8", "sdk_phone").label)
        assertEquals("R5: offline", Device("R5", "offline", null, null).label)
        assertEquals("R5: allow USB debugging on the phone", Device("R5", "unauthorized", null, null).label)
        assertEquals("R5: recovery", Device("R5", "recovery", null, null).label)
    }

    @Test
    fun `stateFrom reads the sections of one shell call, with defaults for what is missing`() {
        // Text before the first @@ header is ignored, and CRLF line ends are read too. Night mode
        // custom maps to AUTO, density gives physical 420 and override 546, taps 1 is true and
        // airplane null is false.
        val text = "ignored\r\n@@sdk\r\n34\r\n@@release\n14\n@@night\nNight mode: custom\n@@font\n1.3\n" +
            "@@density\nPhysical density: 420\nOverride density: 546\n@@anim\n0.5\n@@layout\ntrue\n@@taps\n1\n@@rtl\n0\n@@airplane\nnull\n"
        assertEquals(DeviceState(34, "14", Theme.AUTO, 1.3f, 420, 546, 0.5f, true, true, false, false), stateFrom(parseSections(text)))
        // With no sections the state is the LIGHT theme, scales of 1 and zeros.
        assertEquals(DeviceState(0, "", Theme.LIGHT, 1f, 0, 0, 1f, false, false, false, false), stateFrom(emptyMap()))
        val dark = stateFrom(mapOf("night" to "Night mode: yes", "density" to "Physical density: 320"))
        assertEquals(Theme.DARK to 320, dark.theme to dark.density)
        // A repeated section keeps its last value.
        assertEquals(mapOf("a" to "2"), parseSections("@@a\n1\n@@a\n2"))
    }

    @Test
    fun `restore puts each setting back in order, resets a physical density, and stops at the first device error`() {
        val adb = FakeAdb()
        // Density 420 equals the physical 420, so restore sends wm density reset rather than a
        // number. At SDK 29 airplane mode goes through settings and a broadcast, while setAirplane
        // with 34 below uses cmd connectivity.
        val before = DeviceState(29, "10", Theme.AUTO, 1f, 420, 420, 0.85f, false, true, false, true)
        DeviceControl(adb, "s").restore(before)
        assertEquals(listOf(
            "shell cmd uimode night auto",
            "shell settings put system font_scale 1.0",
            "shell wm density reset",
            "shell settings put global window_animation_scale 0.85; settings put global transition_animation_scale 0.85; settings put global animator_duration_scale 0.85",
            "shell setprop debug.layout false; service call activity 1599295570 > /dev/null",
            "shell settings put system show_touches 1",
            "shell settings put global debug.force_rtl 0; setprop debug.force_rtl 0; service call activity 1599295570 > /dev/null",
            "shell settings put global airplane_mode_on 1; am broadcast -a android.intent.action.AIRPLANE_MODE --ez state true > /dev/null",
            "shell am broadcast -a com.android.systemui.demo -e command exit > /dev/null",
        ), adb.commands)

        // Only the font scale call answers with an Error: line, at exit 0, and that still counts
        // as a failure.
        val failing = FakeAdb { if ("font_scale" in it.last()) out("Error: no setting\n") else out("") }
        val e = assertThrows(DeviceException::class.java) { DeviceControl(failing, "s").restore(before.copy(density = 546, fontScale = 1.3f)) }
        assertEquals("no setting", e.message)
        // Restore stops at the failing step: nothing after the font scale is sent.
        assertEquals(listOf("shell cmd uimode night auto", "shell settings put system font_scale 1.3"), failing.commands)
        DeviceControl(adb, "s").apply { setDensity(546); setAirplane(true, 34) }
        assertEquals(listOf("shell wm density 546", "shell cmd connectivity airplane-mode enable"), adb.commands.takeLast(2))
    }

    @Test
    fun `DeviceControl turns adb and device failures into messages`() {
        fun fails(result: AdbResult, call: DeviceControl.() -> Unit) =
            assertThrows(DeviceException::class.java) { DeviceControl(FakeAdb { result }, "s").call() }.message
        // On a nonzero exit the message is stderr, then trimmed stdout, then the exit code.
        assertEquals("device offline", fails(out("x", 1, "device offline")) { shell("true") })
        assertEquals("out", fails(out(" out \n", 1)) { shell("true") })
        assertEquals("adb exited with 3", fails(out("", 3)) { shell("true") })
        // Some replies fail at exit 0 because of their wording. These are a Failure line, a bare
        // Failed, no launcher activity, an unresolved intent, and screenshot output that is not an
        // image.
        assertEquals("Failure [not installed]", fails(out("Failure [not installed]\n")) { setPermission("p", "x", true) })
        assertEquals("Couldn't clear p's data", fails(out("Failed\n")) { clearData("p") })
        assertEquals("p has no launcher screen to open", fails(out("** No activities found to run, monkey aborted.\n")) { restartApp("p") })
        assertEquals("No app opens x:y", fails(out("Error: Activity not started, unable to resolve Intent { }\n")) { openLink("x:y", null) })
        assertEquals("The screenshot failed", fails(out("<html>")) { screenshot() })
        // isInstalled answers false on a failed call instead of throwing.
        assertEquals(false, DeviceControl(FakeAdb { out("", 1) }, "s").isInstalled("p"))
        val adb = FakeAdb { out("Activity: com.app/.ui.Main\nLaunchState: COLD\nTotalTime: 420\n") }
        // The summary takes the short activity name, launch state and time. A blank second
        // argument adds nothing to the command.
        assertEquals("Main (cold start, 420 ms)", DeviceControl(adb, "s").openLink("app://x/it's", " ").summary)
        // The link is single-quoted for the device shell, with its apostrophe written as '\''.
        assertEquals("shell am start -W -a android.intent.action.VIEW -c android.intent.category.BROWSABLE -d 'app://x/it'\\''s'", adb.commands.single())
    }

    @Test
    fun `the launch, permission and app language parsers read the device's wording`() {
        // An UNKNOWN launch state and a missing time both read as null.
        assertEquals(LinkResult(".Main", null, null), parseLaunch("Status: ok\nActivity: .Main\nLaunchState: UNKNOWN (0)\n"))
        assertEquals("the app (already open)", parseLaunch("Status: ok\n").summary)
        assertEquals("Main (hot start)", LinkResult("p/.Main", "HOT", 0).summary)
        val dump = """
            Packages:
              Package [com.app] (1):
                install permissions:
                  android.permission.INTERNET: granted=true
                User 0: ceDataInode=1
                  runtime permissions:
                    android.permission.POST_NOTIFICATIONS: granted=false, flags=[ USER_SET ]
                    android.permission.CAMERA: granted=true
                    bogus line
                    android.permission.CAMERA: granted=false
                  enabledComponents:
                    android.permission.ACCESS_FINE_LOCATION: granted=true
        """.trimIndent()
        // Only the runtime permissions block is read, up to the next section. The bogus line is
        // skipped, the first CAMERA entry wins over the repeat, and the result is sorted by name.
        assertEquals(listOf(Permission("android.permission.CAMERA", true), Permission("android.permission.POST_NOTIFICATIONS", false)), parsePermissions(dump))
        assertEquals(emptyList<Permission>(), parsePermissions("install permissions:\n  a.B: granted=true"))
        // The first locale listed is the app's; an empty list gives an empty string.
        assertEquals("ar", parseAppLocales("Locales for com.app for user 0 are [ar, en-US]"))
        assertEquals("", parseAppLocales("Locales for com.app for user 0 are []"))
    }

    @Test
    fun `the project's deep links expand patterns and arguments, and only VIEW filters with a scheme count`() {
        val root = Files.createTempDirectory("links").toFile()
        File(root, "app/src/main").mkdirs()
        File(root, "app/src/main/AndroidManifest.xml").writeText("""
            <manifest xmlns:android="http://schemas.android.com/apk/res/android"><application><activity>
              <intent-filter><action android:name="android.intent.action.VIEW"/>
                <data android:scheme="myapp" android:host="orders"/><data android:pathPattern="/.*/item\\..*"/><data android:path="info"/>
              </intent-filter>
              <intent-filter><action android:name="android.intent.action.VIEW"/>
                <data android:scheme="https" android:host="*.example.com" android:port="8080" android:pathPrefix="/p"/></intent-filter>
              <intent-filter><action android:name="android.intent.action.VIEW"/><data android:scheme="tel"/></intent-filter>
              <intent-filter><action android:name="android.intent.action.VIEW"/><data android:scheme="${'$'}{s}"/><data android:mimeType="text/plain"/></intent-filter>
              <intent-filter><action android:name="android.intent.action.SEND"/><data android:scheme="share"/></intent-filter>
            </activity></application></manifest>""".trimIndent())
        File(root, "app/src/main/res/navigation").mkdirs()
        File(root, "app/src/main/res/navigation/nav.xml").writeText("""
            <navigation xmlns:app="http://schemas.android.com/apk/res-auto"><fragment>
              <deepLink app:uri="www.example.com/user/{id}/.*"/><deepLink app:uri="myapp://orders/info"/>
            </fragment></navigation>""".trimIndent())
        File(root, "build/navigation").mkdirs()
        File(root, "build/navigation/gen.xml").writeText("""<navigation xmlns:app="http://schemas.android.com/apk/res-auto"><deepLink app:uri="gen://x"/></navigation>""")
        File(root, "app/src/main/res/navigation/broken.xml").writeText("<!DOCTYPE x><navigation/>")
        // Patterns, wildcard hosts and {arguments} are filled with sample text, as 1/item.1, www
        // and user/1/ show. The relative path info gains a slash, and a scheme-only filter becomes
        // tel:. The ${s} and SEND filters are left out. The navigation link without a scheme gets
        // https, the repeated myapp link appears once, and the build folder and the DOCTYPE file
        // are skipped.
        assertEquals(listOf(
            DeepLink("myapp://orders/info", "app/src/main/AndroidManifest.xml"),
            DeepLink("myapp://orders/1/item.1", "app/src/main/AndroidManifest.xml"),
            DeepLink("https://www.example.com:8080/p", "app/src/main/AndroidManifest.xml"),
            DeepLink("tel:", "app/src/main/AndroidManifest.xml"),
            DeepLink("https://www.example.com/user/1/", "app/src/main/res/navigation/nav.xml"),
        ), deepLinks(root))
    }

    @Test
    fun `applicationIds come from Kotlin and Groovy build files, not from suffixes, namespaces or comments`() {
        // The Kotlin assignment and the single-quoted Groovy call both count. The namespace, the
        // commented line, the suffix and an id without a dot are skipped.
        assertEquals(listOf("com.example.app", "com.example.lite"), applicationIdsIn("""
            android {
                namespace = "com.example.ns"
                defaultConfig { applicationId = "com.example.app" }
                // applicationId = "com.example.old"
                applicationIdSuffix = ".debug"
                productFlavors { lite { applicationId 'com.example.lite' } }
                applicationId = "notdotted"
            }
        """.trimIndent()))
        val root = Files.createTempDirectory("ids").toFile()
        File(root, "app").mkdirs()
        File(root, "app/build.gradle").writeText("android { defaultConfig { applicationId \"com.example.app\" } }")
        File(root, "build.gradle.kts").writeText("applicationId = \"com.example.app\"")
        // The same id found in two build files is listed once.
        assertEquals(listOf("com.example.app"), applicationIds(root))
    }
}
