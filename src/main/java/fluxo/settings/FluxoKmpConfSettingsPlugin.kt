package fluxo.settings

import fluxo.settings.data.BuildConstants
import org.gradle.api.IsolatedAction
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.initialization.Settings

class FluxoKmpConfSettingsPlugin : Plugin<Settings> {
  override fun apply(settings: Settings) {
    val gradle = settings.gradle
    // Exposes this plugin's version to build scripts through the Gradle instance's extra
    // properties.
    gradle.extensions.extraProperties["fluxo.kmp.conf.settings"] = BuildConstants.PLUGIN_VERSION

    val allTools = fluxoTools(
      BuildConstants.KSP_PLUGIN_VERSION,
      BuildConstants.GRADLE_PLUGIN_PUBLISH_PLUGIN_VERSION,
      BuildConstants.DEPS_ANALYSIS_PLUGIN_VERSION,
      BuildConstants.FLUXO_BCV_JS_PLUGIN_VERSION,
    )
    // Only Maven repositories count and others are ignored; an empty list falls back to the Gradle
    // Plugin Portal.
    val repositories = settings.pluginManagement.repositories
      .withType(MavenArtifactRepository::class.java)
      .map { it.url }

    // Resolve the tools against the Maven repositories declared in pluginManagement.
    val tools = resolvableFluxoTools(
      gradle,
      allTools,
      repositories,
      settings.buildscript,
      settings.rootDir,
    )

    // Add the tools to each project before it is evaluated, skipping plugins that are already
    // available on an ancestor project's buildscript classpath.
    gradle.lifecycle.beforeProject(object : IsolatedAction<Project> {
      override fun execute(project: Project) {
        val state = project.toolState()
        project.addFluxoTools(tools, repositories) {
          // An ancestor whose classloader is not yet recorded counts as lacking the plugin, so the
          // tool is added to this project as well.
          state.onAncestorClasspath(project.path, it)
        }
      }
    })

    // Record each project's buildscript classloader once the project has been evaluated.
    gradle.lifecycle.afterProject(object : IsolatedAction<Project> {
      // Recorded after evaluation so the loader includes whatever that project's buildscript block
      // put on the classpath.
      override fun execute(project: Project): Unit = project.toolState().let {
        it.loaders[project.path] = project.buildscript.classLoader
      }
    })
  }
}

// The build-wide shared service that holds the projects' buildscript classloaders.
internal fun Project.toolState(): ToolState =
  gradle.sharedServices.registerIfAbsent("fluxoTools", ToolState::class.java) {}.get()
