/*
 * One daemon thread runs the connection deadline timers, and cancelled timers leave its queue
 * immediately.
 */
package app.welberia.client.pairing

import java.util.concurrent.ScheduledThreadPoolExecutor

internal object PairingDeadlines {
    val executor = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "WelbeRia-pairing-expiry").apply { isDaemon = true }
    }.apply { removeOnCancelPolicy = true }
}
