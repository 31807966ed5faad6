/*
 * Stands in for the WelbeRia HTTPS control service (accounts, sessions, device slots, node catalog, enrollments,
 * promotions, VLook linking, TV pairing, administration and its audit trail), written from the client's calls
 * (service/api/HttpsServiceApi.kt). The transport is the JDK's HttpsServer with a certificate from ControlTls;
 * the state lives in memory (ControlState); app updates (/v1/app-updates/..., /downloads/...) come from UpdateOffers.
 * Start: by stubs/run, or alone as README.md's "Start" shows (a process); ControlServer.startOnce(settings) (tests, in-process).
 * Settings (system properties control.*, or key=value arguments of main):
 *   control.port (8443), control.host (control.example.com: the name in the certificate and the origin),
 *   control.tls (target/control-tls: the CA and certificate folder), control.adminEmail, control.adminPassword
 *   (the admin account made at start), control.nodes (id,CC,Name,IPv4:port;... seeded published nodes),
 *   control.enrollDelayMs (300: how long a node's agent takes to add a peer), control.updates (target/update/downloads:
 *   the update packages the build made), control.updateOffer, control.updateCorrupt (see UpdateOffers.kt).
 */
package app.welberia.control

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ControlServer(private val settings: Map<String, String>) {
    val port = settings["control.port"]?.toInt() ?: 8443
    val host = settings["control.host"] ?: "control.example.com"
    val state = ControlState(
        origin = "https://$host" + if (port == 443) "" else ":$port",
        nodes = settings["control.nodes"] ?: DEFAULT_NODES,
        enrollDelayMillis = settings["control.enrollDelayMs"]?.toLong() ?: 300,
    )
    val updates = UpdateOffers(
        File(settings["control.updates"] ?: "target/update/downloads"),
        settings["control.updateOffer"]?.takeIf(String::isNotEmpty),
        settings["control.updateCorrupt"] == "true",
    )
    private lateinit var server: HttpsServer

    fun start(): ControlServer {
        val admin = settings["control.adminEmail"]
        val password = settings["control.adminPassword"]
        if (admin != null && password != null) state.makeAdmin(admin, password.toCharArray())
        val keys = ControlTls.serverKeyStore(File(settings["control.tls"] ?: "target/control-tls"), host)
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, ControlTls.PASSWORD) }.keyManagers, null, null)
        }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 32)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newFixedThreadPool(4) { Thread(it, "control-stand-in").apply { isDaemon = true } }
        server.createContext("/") { exchange -> exchange.use(::serve) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun serve(exchange: HttpExchange) {
        if (updates.serve(exchange)) return
        val reply = try {
            val bearer = exchange.requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
            val body = exchange.requestBody.readNBytes(MAX_BODY + 1)
            if (body.size > MAX_BODY) throw ControlError(413, "invalid_request")
            if (body.isNotEmpty() && exchange.requestHeaders.getFirst("Content-Type")?.startsWith("application/json") != true) {
                throw ControlError(415, "json_required")
            }
            state.handle(exchange.requestMethod, exchange.requestURI.rawPath, bearer, body.decodeToString())
        } catch (error: ControlError) {
            Reply(error.status, JsonObject().apply { addProperty("error", error.code) })
        } catch (error: Exception) {
            error.printStackTrace()
            Reply(500, JsonObject().apply { addProperty("error", "internal_error") })
        }
        exchange.responseHeaders.add("Cache-Control", "no-store")
        if (reply.status == 204 || reply.json == null) {
            exchange.sendResponseHeaders(reply.status, -1)
        } else {
            val bytes = reply.json.toString().encodeToByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    companion object {
        const val MAX_BODY = 8192
        const val DEFAULT_NODES =
            "de-fra-1,DE,Frankfurt,198.18.0.10:51820;nl-ams-1,NL,Amsterdam,198.18.0.11:51820;fi-hel-1,FI,Helsinki,198.18.0.12:51820"
        private var running: ControlServer? = null

        /** The settings: control.* system properties, then key=value arguments over them. */
        fun settings(args: Array<String> = emptyArray()): Map<String, String> =
            System.getProperties().stringPropertyNames().filter { it.startsWith("control.") }.associateWith(System::getProperty) +
                args.filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }

        /**
         * For tests: starts the stand-in in this JVM unless this JVM already runs one (tests of another Robolectric
         * sandbox may have started it: then its port answers and the TLS folder's start mark names this JVM). A port
         * held by another JVM in the namespace (another worktree's tests) is waited for, not used: its CA is not ours.
         */
        @Synchronized
        fun startOnce(settings: Map<String, String>): ControlServer? {
            running?.let { return it }
            val port = settings["control.port"]?.toInt() ?: 8443
            val mark = File(settings["control.tls"] ?: "target/control-tls", "started-by")
            val self = ProcessHandle.current().pid().toString()
            val end = System.currentTimeMillis() + 1_200_000
            while (runCatching { Socket(InetAddress.getLoopbackAddress(), port).close() }.isSuccess) {
                if (runCatching { mark.readText() }.getOrNull() == self || System.currentTimeMillis() > end) return null
                Thread.sleep(500)
            }
            return ControlServer(settings).start().also { running = it; mark.writeText(self) }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = ControlServer(settings(args)).start()
            println("control stand-in: ${server.state.origin} on 127.0.0.1:${server.port}")
            Thread.currentThread().join()
        }
    }
}

class ControlError(val status: Int, val code: String) : Exception(code)

class Reply(val status: Int, val json: JsonObject?)
