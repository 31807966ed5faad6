/*
 * Measures latency to a server by pinging it through a PingRunner and sorting the outcome into
 * measured, no response or unavailable. Unparseable endpoints, thrown exceptions, unparseable
 * output and unknown exit codes all become Unavailable. Coroutine cancellation and non-Exception
 * throwables are rethrown.
 */
package app.welberia.client.service.latency

import android.content.Context

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal class IcmpServerLatencyProbe(
    private val runner: PingRunner,
) : ServerLatencyProbe {
    constructor(context: Context) : this(SocketPingRunner(context.applicationContext))

    override suspend fun measure(endpoint: String): ServerLatencyResult {
        val target = parsePingTarget(endpoint)
            ?: return ServerLatencyResult.Unavailable
        // runCatching also catches CancellationException, so the handler below rethrows it to keep
        // cancellation working.
        return runCatching {
            // Other runners block, so they run on the IO dispatcher, where cancellation interrupts
            // the thread.
            val result = when (runner) {
                is SocketPingRunner -> runner.runCancellable(target)
                else -> runInterruptible(Dispatchers.IO) { runner.run(target) }
            }
            when (result.exitCode) {
                null -> ServerLatencyResult.NoResponse
                0 -> parsePingMillis(result.output)
                    ?.let(ServerLatencyResult::Measured)
                    ?: ServerLatencyResult.Unavailable
                // Exit code 1 with zero received packets means the host did not answer.
                1 -> if (
                    Regex("\\b0 (?:packets )?received\\b")
                        .containsMatchIn(result.output)
                ) ServerLatencyResult.NoResponse
                else ServerLatencyResult.Unavailable
                else -> ServerLatencyResult.Unavailable
            }
        }.getOrElse { error ->
            if (error is CancellationException || error !is Exception) throw error
            ServerLatencyResult.Unavailable
        }
    }
}
