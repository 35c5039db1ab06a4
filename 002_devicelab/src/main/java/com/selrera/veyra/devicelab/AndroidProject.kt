/*
 * Finds the application IDs and launchable deep-link URIs declared in an Android project by
 * scanning its files on disk. Each public entry point uses projectFiles to pick files by name,
 * then a text or XML extractor turns each file into strings. Gradle build files go through a
 * regex, while manifests and navigation graphs are parsed as namespace-aware DOM documents. URI
 * patterns in manifests and navigation graphs are rendered into concrete example URIs, and
 * duplicates are removed at each stage.
 */
package com.selrera.veyra.devicelab

import java.io.ByteArrayInputStream
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.NodeList

/** One deep link an app can be opened at, and where it came from. */
data class DeepLink(
    /** A ready-to-launch URI, e.g. `myapp://profile/42` or `https://www.example.com/details/1`. */
    val uri: String,
    /** The file it was read from, relative to the project root, for attribution. */
    val source: String,
)

/** Directories that are never worth scanning - build output, caches, VCS, dependencies. */
private val SKIP = setOf(
    "build", ".gradle", ".git", ".idea", "node_modules", ".cxx",
    ".kotlin", "intermediates", "generated",
)

/**
 * Every distinct `applicationId` declared by an Android project's Gradle build files.
 *
 * The Play Store package name, not the `namespace` or the source
 * `package`.
 */
fun applicationIds(root: File): List<String> =
    projectFiles(root, depth = 3) { it.name == "build.gradle.kts" || it.name == "build.gradle" }
        .flatMap { applicationIdsIn(it.readText()) }
        .distinct()

/**
 * Pull `applicationId` assignments out of Gradle source, accepting both the
 * Kotlin DSL form (`applicationId = "com.example.app"`) and the Groovy DSL
 * form (`applicationId "com.example.app"`).
 */
internal fun applicationIdsIn(gradle: String): List<String> =
    Regex(
        """(?m)(?:^|[{;])\s*applicationId\s*(?:=\s*)?["']([A-Za-z][\w]*(?:\.[A-Za-z][\w]*)+)["']""",
    ).findAll(gradle).map { it.groupValues[1] }.toList()

/**
 * Every deep link declared by the project's Android manifests and navigation
 * graphs, expanded to example URIs.
 *
 * Only URI-based intent filters count (an `android:scheme`). Filters keyed
 * purely on a MIME type have no URI to launch and are skipped.
 */
fun deepLinks(root: File): List<DeepLink> =
    projectFiles(root) { it.name == "AndroidManifest.xml" || (it.extension == "xml" && it.parentFile?.name?.startsWith("navigation") == true) }
        .flatMap { file ->
            val rel = file.relativeToOrNull(root)?.invariantSeparatorsPath ?: file.name
            // A file that cannot be read or parsed, including one rejected for declaring a
            // DOCTYPE, contributes no links and does not abort the scan.
            runCatching {
                if (file.name == "AndroidManifest.xml") manifestLinks(file.readText())
                else navigationLinks(file.readText())
            }.getOrDefault(emptyList()).map { DeepLink(it, rel) }
        }
        .distinctBy { it.uri }

/** Deep links from an `AndroidManifest.xml` string. */
internal fun manifestLinks(xml: String): List<String> = parse(xml).getElementsByTagName("intent-filter")
    .toList()
    .filterIsInstance<Element>()
    .mapNotNull { filter ->
        val hasViewAction = filter.childNodes.toList().filterIsInstance<Element>()
            .filter { it.localName == "action" || it.tagName == "action" }
            .any { it.getAttributeNS(ANDROID_NS, "name") == "android.intent.action.VIEW" }
        // Only filters with a VIEW action can be launched by URI.
        if (!hasViewAction) return@mapNotNull null

        // The data attributes from all of a filter's data elements are pooled and then crossed
        // below, so a scheme on one element pairs with a host on another.
        val data = filter.childNodes.toList().filterIsInstance<Element>()
            .filter { it.localName == "data" || it.tagName == "data" }

        // Values that contain a `${` placeholder are not concrete schemes, so they are dropped.
        val schemes = data.attr("scheme").filterNot { "\${" in it }
        // Without a usable scheme the filter yields nothing, as deepLinks' comment notes.
        if (schemes.isEmpty()) return@mapNotNull null

        // An empty host or path list becomes a single blank entry so the cross product below still
        // emits one URI per scheme.
        val hosts = data.attr("host").ifEmpty { listOf("") }
        // Only the first port is ever used, and only when a host is present.
        val ports = data.attr("port")
        // paths and path prefixes are exact strings; patterns and advanced patterns are
        // rendered out to an example path below.
        val paths = (data.attr("path") + data.attr("pathPrefix") +
            data.attr("pathPattern").map { examplePath(it) } +
            data.attr("pathAdvancedPattern").map { examplePath(it) })
            .ifEmpty { listOf("") }

        schemes.flatMap { scheme ->
            hosts.flatMap { host ->
                paths.map { path ->
                    val authority = buildString {
                        append(host.replace("*.", "www."))
                        if (host.isNotEmpty() && ports.isNotEmpty()) append(':').append(ports.first())
                    }
                    // A path without a leading slash, such as `foo`, becomes `/foo`.
                    val suffix = if (path.isNotEmpty() && path.firstOrNull() != '/') "/$path" else path
                    // With no authority, the URI takes the opaque form. For example, scheme `tel`
                    // with no path gives `tel:`, and path `/x` gives `tel:x`.
                    if (authority.isEmpty()) "$scheme:${path.removePrefix("/")}" else "$scheme://$authority$suffix"
                }
            }
        }
    }
    .flatten()
    .distinct()

/** Deep links from a navigation-graph `<deepLink app:uri=…>` string. */
internal fun navigationLinks(xml: String): List<String> = parse(xml).getElementsByTagName("deepLink")
    .toList()
    .filterIsInstance<Element>()
    .mapNotNull { it.getAttributeNS(APP_NS, "uri").ifEmpty { it.getAttribute("app:uri") }.ifEmpty { null } }
    .map { raw ->
        raw.replace("""\{[^}]*}""".toRegex(), "1") // path args -> 1
            .replace(".*", "")                 // drop `.*` wildcards
    }
    .map { if (Regex("""^[a-zA-Z][\w+.-]*:""").containsMatchIn(it)) it else "https://$it" }
    .distinct()

/**
 * Render an Android `pathPattern` as an example path: `.*` and `.+` become `1`,
 * escaped dots become plain dots, and remaining stars and backslashes are dropped.
 */
private fun examplePath(pattern: String): String = pattern
    .replace("""\\""", """\""")
    .replace(".*", "1")
    .replace(".+", "1")
    .replace("""\.""", ".")
    .replace("*", "")
    .replace("""\""", "")

/**
 * Recursive depth-first helper that appends every accepted file to out. level counts directories
 * below the root, which is level 0.
 */
private fun walk(depth: Int, accept: (File) -> Boolean, out: MutableList<File>, dir: File, level: Int) {
    // Sorting by name makes the output order deterministic. If listFiles returns null, this
    // directory is silently skipped.
    for (child in dir.listFiles()?.sortedBy { it.name } ?: return) {
        if (child.isDirectory) {
            // A directory is entered only while level is below depth, so with depth 3, files up to
            // three directories under the root are checked. Hidden and SKIP directories are never
            // entered.
            if (level < depth && child.name !in SKIP && !child.name.startsWith(".")) {
                walk(depth, accept, out, child, level + 1)
            }
        } else if (accept(child)) out.add(child)
    }
}

/** Every project file at or under [depth] directories deep that [accept] admits. */
fun projectFiles(root: File, depth: Int = 6, accept: (File) -> Boolean): List<File> =
    buildList { walk(depth, accept, this, root, 0) }

private fun parse(xml: String): Document = DocumentBuilderFactory.newInstance()
    .apply {
        // Namespace awareness is needed for getAttributeNS and localName to work. The tagName
        // fallbacks elsewhere cover elements whose localName is null.
        isNamespaceAware = true
        // Any DOCTYPE makes parsing throw, so entity declarations are never processed.
        setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        isExpandEntityReferences = false
    }
    .newDocumentBuilder()
    .parse(ByteArrayInputStream(xml.toByteArray()))

/**
 * Namespace URIs that the android: and app: attribute prefixes are expected to bind to.
 */
private const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
private const val APP_NS = "http://schemas.android.com/apk/res-auto"

/**
 * NodeList is not Iterable, so it is copied by index into a List.
 */
private fun NodeList.toList(): List<org.w3c.dom.Node> = (0 until length).map { item(it) }

/**
 * Reads only android:-namespaced attributes, skips empty values and removes duplicates.
 */
private fun List<Element>.attr(name: String): List<String> = mapNotNull { it.getAttributeNS(ANDROID_NS, name).ifEmpty { null } }.distinct()
