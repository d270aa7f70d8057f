package fluxo.settings

/**
 * A plugin [id] together with the [version] of it to resolve, and the names of the [tasks]
 * associated with it.
 */
internal class FluxoTool(
  val id: String,
  val version: String,
  val tasks: Set<String> = emptySet(),
)
