/*
 * Stand-in for the part of Android that runs an app's services and keeps the device online. Robolectric (the
 * app's host) only records startService/startForegroundService calls and never starts a service.
 * install() makes the device's active network an internet network, as a phone on Wi-Fi or mobile data has. It
 * also posts a pump on the main looper. The pump hands each recorded service intent to its service in order
 * (the app's own intents, and the ones its PendingIntents send). A service is created on its first intent,
 * as Android does, and destroyed once it has stopped itself. It runs while the main looper runs: the
 * ScreenDriver's frames, or a test's idling.
 */
package app.welberia.host.vpn

import android.app.Service
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

object ServiceHost {
    private val running = LinkedHashMap<String, ServiceController<out Service>>()
    private var startId = 0
    private var handler: Handler? = null

    fun install() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val active = connectivity.activeNetwork!!
        connectivity.getNetworkCapabilities(active)!!.also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(connectivity).setNetworkCapabilities(active, it)
        }
        running.clear()
        handler = Handler(Looper.getMainLooper()).also { it.post(::pump) }
    }

    /** The running service of that class, if any. */
    fun <T : Service> service(type: Class<T>): T? = running[type.name]?.get()?.let(type::cast)

    private fun pump() {
        running.values.removeIf { controller -> shadowOf(controller.get()).isStoppedBySelf.also { if (it) controller.destroy() } }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            @Suppress("UNCHECKED_CAST")
            val controller = running.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
        }
        handler?.postDelayed(::pump, 16)
    }
}
