/*
 * Publishes one latency reading per endpoint through shared state flows and refreshes them in
 * rounds. stateFor returns an endpoint's flow, creating it if needed. watch probes a set of
 * endpoints repeatedly until a newer watch call raises the generation or its coroutine is
 * cancelled. Map access and every write that depends on the generation happen under lock.
 */
package app.welberia.client.service.latency

import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps one shared latency flow per endpoint, so every observer of an endpoint sees the same live reading.
 */
class ServerLatencyMonitor(
    private val probe: ServerLatencyProbe,
    private val intervalMillis: Long = 30_000L,
    private val maxParallel: Int = 3,
) {
    private val lock = Any()
    /**
     * Entries are held weakly, so a flow lives only while an observer or a running watch keeps it;
     * cleared references are pruned on each access.
     */
    private val entries = mutableMapOf<String, WeakReference<Entry>>()
    private var generation = 0L

    init {
        require(intervalMillis > 0)
        require(maxParallel in 1..3)
    }

    fun stateFor(endpoint: String): StateFlow<ServerLatencyReading> = synchronized(lock) {
        entries.entries.removeAll { it.value.get() == null }
        flowFor(endpoint)
    }

    suspend fun watch(endpoints: Collection<String>) {
        val unique = endpoints.distinct()
        val active = unique.toSet()
        val epoch: Long
        // This local map shadows the field and holds strong references, so watched entries cannot
        // be collected while the call runs.
        val entries: Map<String, Entry>
        // A newer watch() call bumps the generation and thereby stops this one.
        synchronized(lock) {
            epoch = ++generation
            // Endpoints dropped from the watched set go back to Idle but keep their flows.
            this.entries.forEach { (endpoint, entry) ->
                if (endpoint !in active) entry.get()?.mutable?.value = ServerLatencyReading.Idle
            }
            this.entries.entries.removeAll { it.value.get() == null }
            entries = unique.associateWith(::flowFor)
            // Resetting to Idle means the first round's Checking carries no previous result.
            entries.values.forEach { it.mutable.value = ServerLatencyReading.Idle }
        }

        suspend fun runRound() {
            currentCoroutineContext().ensureActive()
            // Workers share this counter: with five endpoints and three workers, indexes 0 to 4 go
            // to whichever worker is free, and a worker stops on drawing 5.
            val next = AtomicInteger()
            coroutineScope {
                List(minOf(maxParallel, unique.size)) {
                    launch {
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val index = next.getAndIncrement()
                            if (index >= unique.size) break
                            val endpoint = unique[index]
                            val entry = entries.getValue(endpoint)
                            // Checking the generation and marking Checking happen atomically, so a
                            // superseded call never overwrites a newer call's readings.
                            val claimed = synchronized(lock) {
                                if (epoch != generation) false
                                else {
                                    val previous = (entry.value as? ServerLatencyReading.Finished)?.result
                                    entry.mutable.value = ServerLatencyReading.Checking(previous)
                                    true
                                }
                            }
                            if (!claimed) break
                            // Any other probe failure becomes Unavailable, while cancellation
                            // still propagates.
                            val result = try {
                                probe.measure(endpoint)
                            } catch (e: CancellationException) {
                                throw e
                            } catch (e: Exception) {
                                ServerLatencyResult.Unavailable
                            }
                            currentCoroutineContext().ensureActive()
                            synchronized(lock) {
                                if (epoch == generation) entry.mutable.value = ServerLatencyReading.Finished(result)
                            }
                        }
                    }
                }.joinAll()
            }
        }

        try {
            runRound()
            // The next round starts only after the delay and only while this call is still the
            // latest.
            while (synchronized(lock) { epoch == generation }) {
                delay(intervalMillis)
                runRound()
            }
        } finally {
            synchronized(lock) {
                // Only the latest call resets its endpoints on exit.
                if (epoch == generation) {
                    entries.values.forEach { it.mutable.value = ServerLatencyReading.Idle }
                    this.entries.entries.removeAll { it.value.get() == null }
                }
            }
        }
    }

    /**
     * Callers hold lock.
     */
    private fun flowFor(endpoint: String): Entry {
        entries[endpoint]?.get()?.let { return it }
        return Entry().also { entries[endpoint] = WeakReference(it) }
    }

    private class Entry(val mutable: MutableStateFlow<ServerLatencyReading> = MutableStateFlow(ServerLatencyReading.Idle)) :
        StateFlow<ServerLatencyReading> by mutable
}
