package fluxo.settings

import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Build state shared across the projects of a build.
 */
internal abstract class ToolState : BuildService<BuildServiceParameters.None> {
  // Each project's own buildscript classloader, keyed by project path and recorded once its body
  // has run (afterProject).
  val loaders = ConcurrentHashMap<String, ClassLoader>()

  /**
   * Whether the plugin descriptor for [pluginId] is visible on the recorded buildscript classloader
   * of any ancestor of the project at [path].
   */
  fun onAncestorClasspath(path: String, pluginId: String): Boolean {
    val resource = "META-INF/gradle-plugins/$pluginId.properties"

    // ":a:b" gives ":a", and ":a" gives ":" through the empty prefix.
    fun parentOf(p: String): String? = when (p) {
      ":" -> null // the root has no parent
      else -> p.substringBeforeLast(':').ifEmpty { ":" }
    }

    // drop(1) skips the project itself; an ancestor with no recorded loader counts as not having
    // the plugin.
    return generateSequence(path, ::parentOf).drop(1).any { loaders[it]?.getResource(resource) != null }
  }
}
