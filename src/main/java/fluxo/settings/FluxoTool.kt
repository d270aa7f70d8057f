package fluxo.settings

import java.io.File
import java.net.URI
import org.gradle.api.Project
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.initialization.dsl.ScriptHandler
import org.gradle.api.invocation.Gradle

/**
 * A plugin [id] together with the [version] of it to resolve, and the names of the [tasks]
 * associated with it.
 */
internal class FluxoTool(
  val id: String,
  val version: String,
  val tasks: Set<String> = emptySet(),
)

/** The tools the plugin can add, at the given versions. */
internal fun fluxoTools(
  ksp: String,
  pluginPublish: String,
  dependencyAnalysis: String,
  bcvJs: String,
): List<FluxoTool> = listOf(
  FluxoTool("com.google.devtools.ksp", ksp),
  FluxoTool("com.gradle.plugin-publish", pluginPublish),
  FluxoTool(
    "com.autonomousapps.dependency-analysis",
    dependencyAnalysis,
    setOf("buildHealth", "projectHealth", "reason"),
  ),
  FluxoTool("io.github.fluxo-kt.binary-compatibility-validator-js", bcvJs),
)

/** The tools needed by the requested tasks whose plugin markers resolve from [repositories]. */
internal fun resolvableFluxoTools(
  gradle: Gradle,
  tools: List<FluxoTool>,
  repositories: List<URI>,
  probe: ScriptHandler,
  rootDir: File,
): List<FluxoTool> {
  /**
   * Task paths are reduced to task names, so ":app:buildHealth" matches "buildHealth".
   */
  val requested = gradle.startParameter.taskNames.map { it.substringAfterLast(':') }
  probe.repositories.addMaven(repositories)
  /**
   * Tools without tasks are kept whenever their marker resolves; a marker that fails to resolve
   * drops the tool.
   */
  return tools.filter { tool ->
    (tool.tasks.isEmpty() || tool.tasks.any { it in requested }) &&
      !probe.configurations.detachedConfiguration(probe.dependencies.create(tool.marker))
        .resolvedConfiguration.hasError()
  }
}

/** Puts the [tools] missing from every ancestor's classpath on this project's buildscript. */
internal fun Project.addFluxoTools(
  tools: List<FluxoTool>,
  repositories: List<URI>,
  onAncestorClasspath: (pluginId: String) -> Boolean,
) {
  val missing = tools.filterNot { onAncestorClasspath(it.id) }
  // Return early so repositories are only added to projects that actually receive a tool.
  if (missing.isEmpty()) return
  buildscript.repositories.addMaven(repositories)
  missing.forEach { buildscript.dependencies.add(ScriptHandler.CLASSPATH_CONFIGURATION, it.marker) }
}

/**
 * Plugin marker coordinates, e.g.
 * "com.google.devtools.ksp:com.google.devtools.ksp.gradle.plugin:V" for version V.
 */
private val FluxoTool.marker get() = "$id:$id.gradle.plugin:$version"

private fun RepositoryHandler.addMaven(urls: List<URI>) {
  if (urls.isEmpty()) gradlePluginPortal() else urls.forEach { url -> maven { it.url = url } }
}
