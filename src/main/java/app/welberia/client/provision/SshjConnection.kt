/*
 * Implements a remote connection over SSH using sshj: it connects with a narrowed algorithm set
 * and a pinned host key, signs in with a password, runs commands and uploads files over SFTP.
 * connect must run first, because it stores the SSHClient that authenticate, execute and upload
 * read; without it they throw CONNECTION_FAILED. The closed flag is set by close, possibly from
 * another thread, and is checked at each stage so that failures after a cancel are reported as
 * CANCELLED. Failures surface as ProvisionFailure codes, or as HostTrustRequired when an unpinned
 * host presents a key.
 */
package app.welberia.client.provision

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.PublicKey
import java.util.EnumSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.SocketFactory
import net.schmizz.sshj.DefaultConfig
import net.schmizz.sshj.SSHClient
import net.schmizz.sshj.common.SecurityUtils
import net.schmizz.sshj.sftp.OpenMode
import net.schmizz.sshj.transport.verification.HostKeyVerifier
import net.schmizz.sshj.userauth.UserAuthException
import java.util.Base64
import net.schmizz.sshj.common.Buffer
import net.schmizz.sshj.common.KeyType
import net.schmizz.sshj.common.SSHException

/**
 * When supplied, testDiagnostics gets diagnostic lines after a failed connect, and anything it
 * throws is swallowed.
 */
class SshjConnection(private val testDiagnostics: ((List<String>) -> Unit)? = null) : RemoteConnection {
    private val client = AtomicReference<SSHClient?>()
    /**
     * Holds the socket most recently made by the factory, so close can abort a connect still in
     * progress.
     */
    private val socket = AtomicReference<Socket?>()
    /**
     * Never reset, so an instance cannot be reused after close.
     */
    private val closed = AtomicBoolean(false)
    /**
     * The target is validated and a closed instance is rejected before any configuration is built.
     */
    override fun connect(target: SshTarget, pinnedFingerprint: String?, protectSocket: (Socket) -> Boolean) { target.validate(); if (closed.get()) throw ProvisionFailure(ProvisionError.CANCELLED)
        // Restrict the negotiated algorithms to a small modern set
        SecurityUtils.setRegisterBouncyCastle(false); Ed25519PlatformFallback.ensureAvailable(); val config = DefaultConfig(); config.keyExchangeFactories = config.keyExchangeFactories.filter { it.name == "ecdh-sha2-nistp256" || it.name == "ext-info-c" }
        // Ed25519HostKeys goes first so it is preferred, followed by whichever of the three named
        // algorithms the default list contains.
        config.keyAlgorithms = listOf(Ed25519HostKeys) + config.keyAlgorithms.filter { it.name == "ecdsa-sha2-nistp256" || it.name == "rsa-sha2-256" || it.name == "rsa-sha2-512" }
        // Only AES-GCM ciphers remain, and MACs are limited to the hmac-sha2 family.
        config.cipherFactories = config.cipherFactories.filter { it.name == "aes128-gcm@openssh.com" || it.name == "aes256-gcm@openssh.com" }; config.macFactories = config.macFactories.filter { it.name.startsWith("hmac-sha2-") }
        // The client is published before the closed check, so a racing close either closes it or
        // trips this check.
        val ssh = SSHClient(config); client.set(ssh); if (closed.get()) { ssh.close(); throw ProvisionFailure(ProvisionError.CANCELLED) }
        // Every socket passes through protectedSocket, and each factory variant applies the same
        // 15 s connect timeout; reads time out after 30 s.
        ssh.setConnectTimeout(15_000); ssh.setTimeout(30_000); ssh.socketFactory = object : SocketFactory() { override fun createSocket() = protectedSocket(protectSocket); override fun createSocket(host: String, port: Int) = createSocket().apply { connect(InetSocketAddress(host, port), 15_000) }; override fun createSocket(host: InetAddress, port: Int) = createSocket().apply { connect(InetSocketAddress(host, port), 15_000) }; override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int) = protectedSocket(protectSocket, InetSocketAddress(local, localPort)).apply { connect(InetSocketAddress(host, port), 15_000) }; override fun createSocket(host: InetAddress, port: Int, local: InetAddress, localPort: Int) = protectedSocket(protectSocket, InetSocketAddress(local, localPort)).apply { connect(InetSocketAddress(host, port), 15_000) } }
        // The observed host key fingerprint is kept so a failed connect can ask the caller to trust it
        var observed: String? = null; ssh.addHostKeyVerifier(object : HostKeyVerifier { override fun verify(hostname: String, port: Int, key: PublicKey): Boolean { if (hostname != target.ip || port != target.port) return false; val fingerprint = sshFingerprint(key); observed = fingerprint; return checkHostPin(pinnedFingerprint, fingerprint) }; override fun findExistingAlgorithms(hostname: String, port: Int): List<String> = emptyList() })
        // The verifier records the fingerprint before checking the pin, so observed is set even
        // when verification fails. Diagnostics get the sanitized error plus the offered algorithm
        // names. A ProvisionFailure raised by the socket factory is rethrown unchanged.
        try { ssh.connect(target.ip, target.port) } catch (error: Exception) { testDiagnostics?.let { emit -> runCatching { emit(safeSshDiagnostic(error) + listOf("kex:" + config.keyExchangeFactories.joinToString(","){it.name},"cipher:" + config.cipherFactories.joinToString(","){it.name},"host:" + config.keyAlgorithms.joinToString(","){it.name})) } }; if (closed.get()) throw ProvisionFailure(ProvisionError.CANCELLED); if (error is ProvisionFailure) throw error
            // If no pin was given and the server showed a key, HostTrustRequired hands the
            // fingerprint back for the caller to confirm. A differing pin gives HOST_KEY_CHANGED,
            // and anything else gives CONNECTION_FAILED.
            val fingerprint = observed; if (fingerprint != null) { if (pinnedFingerprint == null) throw HostTrustRequired(fingerprint); if (!checkHostPin(pinnedFingerprint, fingerprint)) throw ProvisionFailure(ProvisionError.HOST_KEY_CHANGED) }; throw ProvisionFailure(if (closed.get()) ProvisionError.CANCELLED else ProvisionError.CONNECTION_FAILED)
        } }
    /**
     * The socket is stored before bind so close can reach it, and it binds to port 0 so the system
     * picks one. Any failure, including the callback returning false, closes the socket before the
     * error is rethrown.
     */
    private fun protectedSocket(protect: (Socket) -> Boolean, local: InetSocketAddress = InetSocketAddress(0)): Socket = Socket().also { candidate -> socket.set(candidate); try { candidate.bind(local); if (closed.get()) throw ProvisionFailure(ProvisionError.CANCELLED); if (!protect(candidate)) throw ProvisionFailure(ProvisionError.SOCKET_PROTECTION_FAILED) } catch (error: Exception) { candidate.close(); throw error } }
    /**
     * The password is zeroed whether authentication succeeds or fails. Only UserAuthException maps
     * to AUTHENTICATION_FAILED.
     */
    override fun authenticate(user: String, password: CharArray) { try { client.get()?.authPassword(user, password) ?: throw ProvisionFailure(ProvisionError.CONNECTION_FAILED) } catch (_: UserAuthException) { throw ProvisionFailure(ProvisionError.AUTHENTICATION_FAILED) } finally { password.fill('\u0000') } }
    /**
     * stdout is read on its own thread while input is written. For the cap: 260,000 bytes held
     * plus a 4,096-byte read gives 264,096, which exceeds 262,144, so the command is closed and
     * the call fails.
     */
    override fun execute(command: String, input: ByteArray, timeoutSeconds: Long): CommandReply { val session = client.get()?.startSession() ?: throw ProvisionFailure(ProvisionError.CONNECTION_FAILED); session.use { active -> active.exec(command).use { operation -> val output = ByteArrayOutputStream(); val readerFailure = AtomicReference<Exception?>()
        // Output is capped at 256 KiB
        val reader = Thread { try { operation.inputStream.use { stream -> val buffer = ByteArray(4096); while (true) { val read = stream.read(buffer); if (read < 0) break; if (output.size() + read > 262_144) throw ProvisionFailure(ProvisionError.OPERATION_FAILED); output.write(buffer, 0, read) } } } catch (error: Exception) { readerFailure.set(error); runCatching { operation.close() } } }.apply { isDaemon = true; start() }
        // stderr is read and discarded. stdin is closed after writing, which gives the remote
        // command end-of-input.
        val drainer = Thread { runCatching { operation.errorStream.use { stream -> val buffer = ByteArray(4096); while (stream.read(buffer) >= 0) {} } } }.apply { isDaemon = true; start() }; operation.outputStream.use { it.write(input); it.flush() }
        // A reader still running after 1 s, a reader error, or a missing exit status (for example
        // after a timeout) gives OPERATION_FAILED. A nonzero exit code is returned, not thrown.
        operation.join(timeoutSeconds, TimeUnit.SECONDS); reader.join(1_000); drainer.join(1_000); if (reader.isAlive || readerFailure.get() != null) throw ProvisionFailure(ProvisionError.OPERATION_FAILED); return CommandReply(operation.exitStatus ?: throw ProvisionFailure(ProvisionError.OPERATION_FAILED), output.toByteArray()) } } }
    /**
     * Returns the lowercase hex SHA-256 of the bytes written.
     */
    override fun upload(path: String, source: InputStream, maximumBytes: Long): String { val currentClient = client.get() ?: throw ProvisionFailure(ProvisionError.CONNECTION_FAILED)
        // EXCL makes the open fail if the path already exists. The limit is checked before each
        // write: with a limit of 100,000, 65,536 bytes written plus 65,536 more would be 131,072,
        // so the upload is rejected. An empty source is rejected too.
        val digest = MessageDigest.getInstance("SHA-256"); var written = 0L; currentClient.newSFTPClient().use { sftp -> sftp.open(path, EnumSet.of(OpenMode.WRITE, OpenMode.CREAT, OpenMode.EXCL)).use { file -> val buffer = ByteArray(65_536); source.use { stream -> while (true) { if (closed.get() || Thread.currentThread().isInterrupted) throw ProvisionFailure(ProvisionError.CANCELLED); val read = stream.read(buffer); if (read < 0) break; val next = written + read; if (next > maximumBytes) throw ProvisionFailure(ProvisionError.PACKAGE_INVALID); digest.update(buffer, 0, read); file.write(written, buffer, 0, read); written = next } }; if (written == 0L) throw ProvisionFailure(ProvisionError.PACKAGE_INVALID) }
        // Owner read/write only (0600)
        sftp.chmod(path, 0x180) }; return digest.digest().joinToString("") { "%02x".format(it) } }
    /**
     * The flag is set first so work in progress sees it. getAndSet(null) makes repeat calls
     * no-ops, and separate runCatching blocks keep one failure from skipping the other close.
     */
    override fun close() { closed.set(true); runCatching { socket.getAndSet(null)?.close() }; runCatching { client.getAndSet(null)?.close() } }
}

/*
 * Computes SSH host key fingerprints, checks them against a pinned value, and summarizes
 * provisioning failures. The string from sshFingerprint is the `actual` that checkHostPin compares
 * with the pin. safeSshDiagnostic walks a failure's cause chain and records only class names,
 * codes and frame locations, never messages.
 */
/** SHA256 fingerprint of a host key, as a stable id for the pin flow. */
internal fun sshFingerprint(key: PublicKey): String {
    // Keys whose algorithm name is in ED25519_ALGORITHMS are written by KeyType.ED25519. All other
    // keys go through putPublicKey.
    val wire = if (key.algorithm in ED25519_ALGORITHMS) {
        Buffer.PlainBuffer().also { KeyType.ED25519.putPubKeyIntoBuffer(key, it) }
    } else {
        Buffer.PlainBuffer().putPublicKey(key)
    }
    // Only the written bytes are hashed. The 32-byte digest becomes 43 unpadded Base64 characters,
    // which is the length the pin regex demands.
    val digest = MessageDigest.getInstance("SHA-256").digest(wire.compactData)
    return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest)
}

private val ED25519_ALGORITHMS = setOf("Ed25519", "EdDSA", "1.3.101.112")

/** Verify a presented host key fingerprint against a pinned SHA-256 fingerprint.
 *  Accepts ONLY an exact pin match. No pin -> reject. A malformed pin throws. */
internal fun checkHostPin(expected: String?, actual: String): Boolean {
    // A missing pin always rejects, so an unpinned host never passes.
    if (expected == null) return false
    if (!expected.matches(Regex("SHA256:[A-Za-z0-9+/]{43}"))) {
        throw ProvisionFailure(ProvisionError.INVALID_INPUT)
    }
    // Pins are ASCII, and arrays of differing length compare unequal.
    return MessageDigest.isEqual(expected.toByteArray(Charsets.US_ASCII), actual.toByteArray(Charsets.US_ASCII))
}

/** Metadata-only transport/auth diagnostic safe for automation output. */
internal fun safeSshDiagnostic(failure: Throwable): List<String> {
    val lines = mutableListOf<String>()
    var current: Throwable? = failure
    // At most 8 levels are read, each adding one header and up to 3 frames, so the list holds at
    // most 32 lines.
    for (depth in 0 until 8) {
        val item = current ?: break
        val detail = when (item) {
            is SSHException -> ":" + item.disconnectReason.name
            is ProvisionFailure -> ":" + item.code.code
            else -> ""
        }
        lines += "${item.javaClass.name}$detail"
        lines += item.stackTrace.take(3).map { frame ->
            "at:${frame.className}.${frame.methodName}"
        }
        current = item.cause
    }
    return lines
}
