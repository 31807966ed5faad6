/*
 * Outcome of a latency check: a millisecond time, no reply, or unavailable.
 */
package app.welberia.client.service.latency

sealed interface ServerLatencyResult {
    data class Measured(val ms: Long) : ServerLatencyResult

    data object NoResponse : ServerLatencyResult

    data object Unavailable : ServerLatencyResult
}
