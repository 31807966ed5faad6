/*
 * Stands in for the user's own VPS (Ubuntu 24.04 x86_64, root with a password) that the self-host face sets up
 * over SSH (jobs C1, C2, C6). A real SSH server (Apache MINA sshd) with its own Ed25519 host key, password login as
 * root, SFTP into a private folder that is this VPS's disk, and exec of the commands the app sends, each answered
 * from this VPS's state and the bytes the app uploaded: the bootstrap checks, mktemp, sha256sum of the uploads,
 * the install (the uploaded archive is read for the members the installer needs, the server's X25519 keys are made
 * for real), and vlockctl status, add-peer, remove-peer and profile; for the admin's managed node setup (S17) the
 * discovery helper and install-managed-node.py prepare and activate (the node's X25519 key made for real), and once
 * activated the node's control agent (it acknowledges the node's revisions to the control service). It never
 * runs an uploaded script.
 * It listens at the address given (stubs/netns puts $WELBERIA_VPS_ADDRESS on the namespace's loopback):
 *   main: StandInVps [ADDRESS [PORT [PASSWORD]]]   (defaults: $WELBERIA_VPS_ADDRESS, 22, $WELBERIA_VPS_PASSWORD)
 */
package app.welberia.vps

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.apache.sshd.common.config.keys.KeyUtils
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory
import org.apache.sshd.common.keyprovider.KeyPairProvider
import org.apache.sshd.server.Environment
import org.apache.sshd.server.ExitCallback
import org.apache.sshd.server.SshServer
import org.apache.sshd.server.channel.ChannelSession
import org.apache.sshd.server.command.Command
import org.apache.sshd.sftp.server.SftpSubsystemFactory

class StandInVps(val address: String, listenPort: Int, private val password: String) : AutoCloseable {
    /** This VPS's disk: every path the app names lives under it. */
    val disk: Path = Files.createTempDirectory("welberia-vps").also { Files.createDirectories(it.resolve("run")) }
    private val hostKey = KeyUtils.generateKeyPair(KeyPairProvider.SSH_ED25519, 256)
    /** The host key's fingerprint, as `ssh-keygen -l` prints it. */
    val fingerprint: String = KeyUtils.getFingerPrint(hostKey.public)
    private val server = SshServer.setUpDefaultServer().apply {
        host = address
        port = listenPort
        keyPairProvider = KeyPairProvider.wrap(hostKey)
        setPasswordAuthenticator { user, given, _ -> user == "root" && given == password }
        subsystemFactories = listOf(SftpSubsystemFactory())
        fileSystemFactory = VirtualFileSystemFactory(disk)
        commandFactory = org.apache.sshd.server.command.CommandFactory { _, line -> Exec(line) }
    }
    val port: Int get() = (server.boundAddresses.first() as InetSocketAddress).port

    // The VPS's own state: what the bootstrap and the install changed, and the VPN server's keys and peers.
    private val uplink = "eth0"
    private var forwarding = false
    private var serverPrivateKey: ByteArray? = null
    private var serverPublicKey = ""
    private var headerKey = ""
    private var endpoint = ""
    private var generation = 0L
    private val peers = mutableListOf<Peer>()

    private class Peer(val name: String, val publicKey: String, val ipv4: String)

    // The managed node that install-managed-node.py prepared (and activated) on this VPS, and its agent.
    private var node: ManagedNode? = null
    private val agent = Executors.newSingleThreadScheduledExecutor { Thread(it, "vps-node-agent").apply { isDaemon = true } }
    private var agentTask: ScheduledFuture<*>? = null

    private class ManagedNode(val nodeId: String, val privateKey: String, val serverPublicKey: String) {
        var release = ""
        var vpnPort = 0
        var subnet = ""
        var active = false
    }

    fun start(): StandInVps = apply { server.start() }

    override fun close() {
        server.stop(true)
        agent.shutdownNow()
        disk.toFile().deleteRecursively()
    }

    /** The peer names vlockctl lists now. */
    @Synchronized fun peerNames(): List<String> = peers.map { it.name }

    /** The id of the managed node running here (activated), if any. */
    @Synchronized fun activeNodeId(): String? = node?.takeIf { it.active }?.nodeId

    private class Reply(val exit: Int, val out: String = "", val err: String = "")

    private fun file(path: String): Path = disk.resolve(path.removePrefix("/"))

    /** Runs one command line: commands split at `;`, words unquoted as sh does; the last exit status counts. */
    @Synchronized private fun run(line: String, input: ByteArray): Reply {
        var reply = Reply(0)
        val out = StringBuilder()
        for (words in shellWords(line)) {
            reply = command(words, input)
            out.append(reply.out)
        }
        return Reply(reply.exit, out.toString(), reply.err)
    }

    private fun command(words: List<String>, input: ByteArray): Reply {
        val args = words.drop(1)
        return when {
            // The bootstrap shell checks: root, Ubuntu 24.04, amd64, python3 present; this VPS is all of them.
            words == listOf("sh", "-s") -> if (input.isNotEmpty()) Reply(0, "ready\n") else Reply(1)
            words.size == 3 && words[0] == "python3" && words[1] == "-c" -> bootstrap(words[2])
            words.firstOrNull() == "python3" && args.size == 7 -> install(args)
            words == listOf("umask", "077") -> Reply(0)
            words.size == 3 && words[0] == "mktemp" && words[1] == "-d" -> mktemp(words[2])
            words.take(2) == listOf("sha256sum", "--") -> sha256sum(words.drop(2))
            words.take(3) == listOf("rm", "-f", "--") -> Reply(0).also { words.drop(3).forEach { Files.deleteIfExists(file(it)) } }
            words.take(3) == listOf("rm", "-rf", "--") -> Reply(0).also { words.drop(3).forEach { file(it).toFile().deleteRecursively() } }
            words.size == 4 && words.take(3) == listOf("/usr/bin/python3", "-I", "-c") -> discover(words[3], input)
            words.take(2) == listOf("/usr/bin/python3", "-I") && words.getOrNull(2)?.endsWith("/install-managed-node.py") == true ->
                managedNode(words.drop(2), input)
            words.take(2) == listOf("rmdir", "--") && words.size == 3 -> rmdir(words[2])
            words.firstOrNull() == "/usr/local/sbin/vlockctl" && Files.exists(file(words[0])) -> vlockctl(args, input)
            else -> Reply(127, err = "sh: 1: ${words.firstOrNull()}: not found\n")
        }
    }

    /** The Python bootstrap: turns IPv4 forwarding on and leaves its journal, as the script does. */
    private fun bootstrap(script: String): Reply {
        if ("/etc/welberia" !in script) return Reply(1)
        Files.createDirectories(file("/etc/welberia"))
        Files.writeString(file("/etc/welberia/bootstrap.json"),
            """{"owner":"WelbeRia Android bootstrap v1","originalForwarding":"${if (forwarding) 1 else 0}","phase":"enabled"}""")
        forwarding = true
        return Reply(0, """{"ok": true, "uplink": "$uplink", "ipv4Forwarding": true}""" + "\n")
    }

    private fun mktemp(template: String): Reply {
        val stem = template.trimEnd('X')
        val alphabet = ('a'..'z') + ('A'..'Z') + ('0'..'9')
        val path = stem + (1..template.length - stem.length).map { alphabet[random.nextInt(alphabet.size)] }.joinToString("")
        if (!Files.isDirectory(file(path).parent)) return Reply(1, err = "mktemp: failed to create directory\n")
        Files.createDirectory(file(path))
        return Reply(0, "$path\n")
    }

    private fun sha256sum(paths: List<String>): Reply {
        val out = StringBuilder()
        for (path in paths) {
            if (!Files.isRegularFile(file(path))) return Reply(1, out.toString(), "sha256sum: $path: No such file or directory\n")
            out.append(hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file(path))))).append("  ").append(path).append('\n')
        }
        return Reply(0, out.toString())
    }

    private fun rmdir(path: String): Reply = try {
        Files.delete(file(path)); Reply(0)
    } catch (_: Exception) {
        Reply(1, err = "rmdir: failed to remove '$path'\n")
    }

    /**
     * python3 INSTALLER --archive A --endpoint E --uplink U: what install-welberia.py does, played on this disk:
     * the archive must hold vlockctl and welberia.service, they land in /opt/welberia and /usr/local/sbin, and the
     * server's keys are made (kept on a rerun). Needs the bootstrap first (forwarding on, this uplink).
     */
    private fun install(args: List<String>): Reply {
        val options = args.drop(1).chunked(2).associate { it[0] to it[1] }
        val archive = options["--archive"]?.let(::file)
        val members = archive?.takeIf { Files.isRegularFile(it) && Files.isRegularFile(file(args[0])) }?.let { tarMembers(Files.readAllBytes(it)) }
        if (members == null || !members.keys.containsAll(listOf("vlockctl", "welberia.service")) || !forwarding ||
            options["--uplink"] != uplink || options["--endpoint"] != "$address:52077"
        ) return Reply(1, """{"success": false, "active": false}""" + "\n")
        Files.createDirectories(file("/opt/welberia"))
        Files.createDirectories(file("/usr/local/sbin"))
        members.forEach { (name, bytes) -> Files.write(file("/opt/welberia/$name"), bytes) }
        Files.write(file("/usr/local/sbin/vlockctl"), members.getValue("vlockctl"))
        Files.writeString(file("/opt/welberia/.welberia-managed"), "WelbeRia installer v1\n")
        if (serverPrivateKey == null) {
            val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
            serverPrivateKey = pair.private.encoded.takeLast(32).toByteArray()
            serverPublicKey = hex(pair.public.encoded.takeLast(32).toByteArray())
            headerKey = hex(ByteArray(32).also(random::nextBytes))
        }
        endpoint = options.getValue("--endpoint")
        return Reply(0, """{"success": true, "active": true}""" + "\n")
    }

    /**
     * python3 -I -c 'import sys;exec(sys.stdin.buffer.readline())' with the discovery helper as the first stdin line
     * and {"action":"discover"} as the second: the helper's answer for this VPS: its uplink and address, the first
     * port of 51820..51829 that no running node holds, the first 10.77.N.0/24 that no tunnel here uses.
     */
    private fun discover(program: String, input: ByteArray): Reply {
        val format = "welberia-managed-node-discovery-v1"
        val lines = String(input, Charsets.UTF_8).split('\n')
        if (program != "import sys;exec(sys.stdin.buffer.readline())" || !lines[0].startsWith("exec('") || format !in lines[0]) {
            return Reply(1, err = "SyntaxError\n")
        }
        val request = runCatching { JsonParser.parseString(lines.getOrElse(1) { "" }) }.getOrNull()
        if (request != JsonObject().apply { addProperty("action", "discover") }) {
            return Reply(33, gson.toJson(mapOf("format" to format, "error" to "invalid_request")))
        }
        val running = node?.takeIf { it.active }
        val tunnels = listOfNotNull("10.77.55.0/24".takeIf { serverPrivateKey != null }, running?.subnet)
        return Reply(0, gson.toJson(mapOf(
            "format" to format, "external_ipv4" to address, "egress" to uplink,
            "vpn_port" to (51820..51829).first { it != running?.vpnPort },
            "subnet" to (0..255).map { "10.77.$it.0/24" }.first { it !in tunnels },
        )))
    }

    /**
     * /usr/bin/python3 -I DIR/install-managed-node.py prepare --archive DIR/package.tar, or … activate, the node's
     * parameters as JSON on stdin: what the installer does, played on this disk. prepare checks the archive against
     * the release (the SHA-256 of its RELEASE member, which lists every other member's SHA-256), unpacks it into
     * /opt/welberia-node, makes the node's X25519 key (kept for the same node) and writes its settings; activate
     * starts the prepared node. Both answer {"format","node_id","server_public_key"}.
     */
    private fun managedNode(args: List<String>, input: ByteArray): Reply {
        val format = "welberia-managed-node-v1"
        fun failed(error: String) = Reply(1, gson.toJson(mapOf("format" to format, "error" to error)) + "\n")
        if (!Files.isRegularFile(file(args[0])) || format !in Files.readString(file(args[0]))) {
            return Reply(2, err = "python3: can't open file '${args[0]}'\n")
        }
        val keys = setOf("format", "release", "operation_id", "node_id", "agent_origin", "agent_token", "signing_key",
            "header_protection_key", "endpoint", "vpn_port", "egress", "subnet")
        val request = runCatching { JsonParser.parseString(String(input, Charsets.UTF_8)).asJsonObject }.getOrNull()
        if (request == null || request.keySet() - "server_public_key" != keys || request.get("format").asString != format) {
            return failed("invalid_request")
        }
        fun text(key: String): String? = request.get(key)?.asString
        val current = node
        val answer: ManagedNode
        if (args.size == 4 && args[1] == "prepare" && args[2] == "--archive") {
            val members = file(args[3]).takeIf { Files.isRegularFile(it) }?.let { tarMembers(Files.readAllBytes(it)) }
                ?: return failed("install_failed")
            val listing = members["RELEASE"]
            if (listing == null || hex(sha256(listing)) != text("release")) return failed("release_mismatch")
            val listed = String(listing, Charsets.UTF_8).lines().drop(1).filter { it.isNotEmpty() }
                .associate { it.substringAfter("  ") to it.substringBefore("  ") }
            if (listed.keys != members.keys - "RELEASE" || "welberia-node.service" !in listed ||
                listed.any { (name, digest) -> hex(sha256(members.getValue(name))) != digest }
            ) return failed("package_invalid")
            if (current != null && current.nodeId != text("node_id")) return failed("another_node")
            answer = current ?: KeyPairGenerator.getInstance("X25519").generateKeyPair().let {
                ManagedNode(text("node_id")!!, hex(it.private.encoded.takeLast(32).toByteArray()), hex(it.public.encoded.takeLast(32).toByteArray()))
            }
            if (request.has("server_public_key") && text("server_public_key") != answer.serverPublicKey) return failed("key_mismatch")
            Files.createDirectories(file("/opt/welberia-node"))
            Files.createDirectories(file("/etc/systemd/system"))
            members.forEach { (name, bytes) -> Files.write(file("/opt/welberia-node/$name"), bytes) }
            Files.write(file("/etc/systemd/system/welberia-node.service"), members.getValue("welberia-node.service"))
            answer.release = text("release")!!
            answer.vpnPort = request.get("vpn_port").asInt
            answer.subnet = text("subnet")!!
        } else if (args.size == 2 && args[1] == "activate") {
            if (current == null || current.nodeId != text("node_id") || current.release != text("release") ||
                text("server_public_key") != current.serverPublicKey
            ) return failed("not_prepared")
            answer = current.apply { active = true }
            startAgent(text("agent_origin")!!, text("agent_token")!!, current.nodeId)
        } else {
            return failed("invalid_request")
        }
        node = answer
        Files.createDirectories(file("/etc/welberia-node"))
        Files.writeString(file("/etc/welberia-node/node.json"), gson.toJson(JsonObject().apply {
            keys.minus("format").forEach { add(it, request.get(it)) }
            addProperty("private_key", answer.privateKey)
            addProperty("server_public_key", answer.serverPublicKey)
            addProperty("active", answer.active)
        }))
        return Reply(0, gson.toJson(mapOf("format" to format, "node_id" to answer.nodeId, "server_public_key" to answer.serverPublicKey)) + "\n")
    }

    /**
     * The node's control agent (part of the welberia-node service that activate starts): each second it looks at its
     * node at the control service (agent_origin, with its agent token) and acknowledges each revision it has not yet
     * acknowledged (the first at once, then one for each status change), as the agent does once it has applied it.
     */
    private fun startAgent(origin: String, token: String, nodeId: String) {
        val http = HttpClient.newHttpClient()
        fun call(request: HttpRequest.Builder) =
            http.send(request.header("Authorization", "Bearer $token").build(), HttpResponse.BodyHandlers.ofString())
        var acked = 0L
        agentTask?.cancel(true)
        agentTask = agent.scheduleWithFixedDelay({
            runCatching {
                val revision = JsonParser.parseString(call(HttpRequest.newBuilder(URI("$origin/v1/agent/nodes/$nodeId"))).body())
                    .asJsonObject.get("revision")?.asLong
                if (revision != null && revision != acked) {
                    val ack = HttpRequest.newBuilder(URI("$origin/v1/agent/ack")).header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString("""{"node_id":"$nodeId","revision":$revision}"""))
                    if (call(ack).statusCode() == 204) acked = revision
                }
            }
        }, 0, 1, TimeUnit.SECONDS)
    }

    private fun vlockctl(args: List<String>, input: ByteArray): Reply {
        val failed = Reply(1, """{"ok": false}""" + "\n")
        if (args.size != 1) return failed
        if (args[0] == "status") {
            return ok(JsonObject().apply {
                addProperty("active", true)
                addProperty("generation", generation)
                addProperty("protocol", "welberia")
                addProperty("server_public_key", serverPublicKey)
                add("peers", gson.toJsonTree(peers.map { mapOf("name" to it.name, "public_key" to it.publicKey, "ipv4" to it.ipv4) }))
            })
        }
        val body = runCatching { JsonParser.parseString(String(input, Charsets.UTF_8)).asJsonObject }.getOrNull() ?: return failed
        val name = body.get("name")?.asString?.takeIf { it.matches(Regex("[A-Za-z0-9_-]{1,32}")) } ?: return failed
        val peer = peers.firstOrNull { it.name == name }
        when (args[0]) {
            "add-peer" -> {
                val key = body.get("public_key")?.asString?.takeIf { it.matches(Regex("[0-9a-f]{64}")) } ?: return failed
                if (peer != null || peers.any { it.publicKey == key }) return failed
                val used = peers.map { it.ipv4 }.toSet()
                peers += Peer(name, key, (2..254).map { "10.77.55.$it" }.first { it !in used })
            }
            "remove-peer" -> if (peer == null) return failed else peers.remove(peer)
            "profile" -> return if (peer == null) failed else ok(JsonObject().apply {
                addProperty("name", name)
                addProperty("protocol", "welberia")
                addProperty("welberia_padding", "64:256:1420")
                addProperty("peer_public_key", serverPublicKey)
                addProperty("header_protection_key", headerKey)
                addProperty("source_ipv4", peer.ipv4)
                addProperty("target_ipv4", "10.77.55.1")
                addProperty("endpoint", endpoint)
                add("allowed_ips", gson.toJsonTree(listOf("0.0.0.0/0")))
                add("dns", gson.toJsonTree(listOf("1.1.1.1")))
                addProperty("ipv6", "block")
                addProperty("mtu", 1372)
                addProperty("random_trailers", true)
                (1..4).forEach { addProperty("s$it", 16); addProperty("h$it", it) }
            })
            else -> return failed
        }
        generation++
        return ok(JsonObject())
    }

    private fun ok(json: JsonObject) = Reply(0, gson.toJson(json.apply { addProperty("ok", true) }) + "\n")

    /** One exec channel: reads stdin to its end, answers from the VPS, then exits with the status. */
    private inner class Exec(private val line: String) : Command {
        private lateinit var input: InputStream
        private lateinit var output: OutputStream
        private lateinit var error: OutputStream
        private lateinit var exit: ExitCallback
        override fun setInputStream(value: InputStream) { input = value }
        override fun setOutputStream(value: OutputStream) { output = value }
        override fun setErrorStream(value: OutputStream) { error = value }
        override fun setExitCallback(value: ExitCallback) { exit = value }
        override fun start(channel: ChannelSession, env: Environment) {
            Thread {
                val reply = try { run(line, input.readBytes()) } catch (e: Exception) { Reply(1, err = "${e.javaClass.simpleName}\n") }
                runCatching {
                    output.write(reply.out.toByteArray()); output.flush()
                    error.write(reply.err.toByteArray()); error.flush()
                }
                exit.onExit(reply.exit)
            }.apply { isDaemon = true }.start()
        }
        override fun destroy(channel: ChannelSession) {}
    }

    companion object {
        private val gson = Gson()
        private val random = SecureRandom()

        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

        /** The words of each `;`-separated command, unquoted as sh does for '…' quoting and backslashes. */
        fun shellWords(line: String): List<List<String>> {
            val commands = mutableListOf<List<String>>()
            var words = mutableListOf<String>()
            var word: StringBuilder? = null
            var index = 0
            while (index < line.length) {
                val c = line[index++]
                when {
                    c == '\'' -> {
                        val end = line.indexOf('\'', index)
                        require(end >= 0) { "unterminated quote" }
                        (word ?: StringBuilder().also { word = it }).append(line, index, end)
                        index = end + 1
                    }
                    c == '\\' && index < line.length -> (word ?: StringBuilder().also { word = it }).append(line[index++])
                    c.isWhitespace() || c == ';' -> {
                        word?.let { words += it.toString() }
                        word = null
                        if (c == ';' && words.isNotEmpty()) { commands += words; words = mutableListOf() }
                    }
                    else -> (word ?: StringBuilder().also { word = it }).append(c)
                }
            }
            word?.let { words += it.toString() }
            if (words.isNotEmpty()) commands += words
            return commands
        }

        /** The regular files of a ustar archive, by name. */
        fun tarMembers(tar: ByteArray): Map<String, ByteArray>? = runCatching {
            val members = linkedMapOf<String, ByteArray>()
            var at = 0
            while (at + 512 <= tar.size && tar[at] != 0.toByte()) {
                val name = String(tar, at, 100, Charsets.UTF_8).substringBefore('\u0000').removePrefix("./")
                val size = String(tar, at + 124, 12, Charsets.US_ASCII).trim('\u0000', ' ').toLong(8).toInt()
                if (tar[at + 156] == '0'.code.toByte() || tar[at + 156] == 0.toByte()) members[name] = tar.copyOfRange(at + 512, at + 512 + size)
                at += 512 + (size + 511) / 512 * 512
            }
            members
        }.getOrNull()

        @JvmStatic
        fun main(args: Array<String>) {
            val address = args.getOrNull(0) ?: System.getenv("WELBERIA_VPS_ADDRESS") ?: error("no address: set WELBERIA_VPS_ADDRESS")
            val password = args.getOrNull(2) ?: System.getenv("WELBERIA_VPS_PASSWORD") ?: error("no password: set WELBERIA_VPS_PASSWORD")
            val vps = StandInVps(address, args.getOrNull(1)?.toInt() ?: 22, password).start()
            println("stand-in VPS at ${vps.address}:${vps.port}, host key ${vps.fingerprint}")
            Runtime.getRuntime().addShutdownHook(Thread { vps.close() })
            Thread.currentThread().join()
        }
    }
}
