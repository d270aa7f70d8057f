/*
 * Tests a settings plugin by driving it without a real Gradle launch: configureBuild builds a root
 * project, fakes Settings and PluginManagementSpec with dynamic proxies backed by a spare
 * project's repositories, applies the plugin, then runs the root and its descendants through the
 * isolated evaluation listener. Task names go on the start parameter before the plugin is applied.
 * The tests read each project's buildscript classpath dependency groups to see what the plugin
 * added for the requested tasks.
 */
package fluxo.settings

import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import org.gradle.api.Project
import org.gradle.api.initialization.Settings
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.internal.classpath.DefaultClassPath
import org.gradle.invocation.IsolatedProjectEvaluationListenerProvider
import org.gradle.plugin.management.PluginManagementSpec
import org.gradle.testfixtures.ProjectBuilder

/**
 * Stand-in for the Gradle launcher, on Gradle's own runtime: applies the plugin to a settings with
 * one plugin [repository], then configures the root and the [chain] of its descendants in order.
 */
fun configureBuild(rootDir: File, repository: String, tasks: List<String>, vararg chain: String): List<Project> {
  val root = ProjectBuilder.builder().withProjectDir(rootDir).build()
  root.gradle.startParameter.setTaskNames(tasks)
  val settingsProject = ProjectBuilder.builder().build()
  settingsProject.repositories.maven { it.setUrl(repository) }
  // Each proxy call is answered by method name alone, ignoring arguments; a name missing from
  // answers yields null.
  fun <T> answering(type: Class<T>, vararg answers: Pair<String, Any>): T = type.cast(
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ -> mapOf(*answers)[method.name] },
  )
  val pluginManagement = answering(PluginManagementSpec::class.java, "getRepositories" to settingsProject.repositories)
  val settings = answering(
    Settings::class.java,
    "getGradle" to root.gradle,
    "getPluginManagement" to pluginManagement,
    "getBuildscript" to settingsProject.buildscript,
    "getRootDir" to rootDir,
  )
  FluxoKmpConfSettingsPlugin().apply(settings)

  // runningFold keeps the seed, so chain ("app", "core") gives [root, app, core], with core a
  // child of app.
  val projects = chain.runningFold(root) { parent, name ->
    ProjectBuilder.builder().withName(name).withParent(parent).build()
  }
  val listener = (root as ProjectInternal).services
    .get(IsolatedProjectEvaluationListenerProvider::class.java).isolateFor(root.gradle)!!
  for (project in projects) {
    listener.beforeEvaluate(project)
    val files = project.buildscript.configurations.getByName("classpath").files
    (project as ProjectInternal).classLoaderScope.local(DefaultClassPath.of(files)).lock()
    listener.afterEvaluate(project, project.state)
  }
  return projects
}

class FluxoToolTest {
  private fun build(vararg tasks: String) = configureBuild(
    Files.createTempDirectory("build").toFile(), "${javaClass.getResource("/repo")}", tasks.toList(), "app", "core",
  )

  /**
   * Groups are read from declared dependencies, not resolved files.
   */
  private fun Project.classpath() = buildscript.configurations.getByName("classpath").dependencies.map { it.group }

  @Test
  fun buildPutsKspOnTheRootOnly() {
    val projects = build("build")
    // Only the root project gets the KSP classpath entry; app and core stay empty.
    assertEquals(listOf(listOf("com.google.devtools.ksp"), listOf(), listOf()), projects.map { it.classpath() })
    assertEquals("0.18.0", projects[0].gradle.extensions.extraProperties["fluxo.kmp.conf.settings"])
  }

  @Test
  fun reportTaskAddsDependencyAnalysis() {
    val expected = listOf("com.google.devtools.ksp", "com.autonomousapps.dependency-analysis")
    // The report task adds a second group to the root classpath after KSP.
    assertEquals(expected, build(":app:reason")[0].classpath())
  }
}
