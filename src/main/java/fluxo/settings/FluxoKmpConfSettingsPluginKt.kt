@file:JvmName("FluxoKmpConfSettingsPluginKt")

package fluxo.settings

import org.gradle.api.Project

// The build-wide shared service that holds the projects' buildscript classloaders.
internal fun Project.toolState(): ToolState =
  gradle.sharedServices.registerIfAbsent("fluxoTools", ToolState::class.java) {}.get()
