/*
 * Latency check state; Checking may carry the previous result while a new check runs.
 */
package app.welberia.client.service.latency

sealed interface ServerLatencyReading {
    data object Idle : ServerLatencyReading

    data class Checking(val previous: ServerLatencyResult? = null) : ServerLatencyReading

    data class Finished(val result: ServerLatencyResult) : ServerLatencyReading
}
