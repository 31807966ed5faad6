/*
 * Defines the suspending per-endpoint measurement that the monitor's rounds invoke.
 */
package app.welberia.client.service.latency

interface ServerLatencyProbe {
    suspend fun measure(endpoint: String): ServerLatencyResult
}
