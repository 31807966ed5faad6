/*
 * Holds a ping run's exit code, which may be null, and its captured text.
 */
package app.welberia.client.service.latency

internal data class PingOutput(
    val exitCode: Int?,
    val output: String,
)
