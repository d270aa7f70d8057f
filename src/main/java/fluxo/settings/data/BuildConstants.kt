/*
 * Holds plugin version strings as compile-time constants, which Kotlin inlines into each place
 * that reads them.
 */
package fluxo.settings.data

object BuildConstants {

    const val PLUGIN_VERSION = "0.18.0"

    const val KSP_PLUGIN_VERSION = "2.3.12"

    const val GRADLE_PLUGIN_PUBLISH_PLUGIN_VERSION = "2.2.1"

    const val DEPS_ANALYSIS_PLUGIN_VERSION = "3.19.2"

    const val FLUXO_BCV_JS_PLUGIN_VERSION = "1.3.0"
}
