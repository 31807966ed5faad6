/*
 * Contract for one remote session: connect takes an optional pinned fingerprint and a socket hook,
 * authenticate takes a user and password, and commands run with stdin bytes and a timeout or
 * upload a size-capped stream.
 */
package app.welberia.client.provision

import java.io.Closeable
import java.io.InputStream
import java.net.Socket

interface RemoteConnection : Closeable {
    fun connect(
        target: SshTarget,
        pinnedFingerprint: String?,
        protectSocket: (Socket) -> Boolean,
    )

    fun authenticate(user: String, password: CharArray)

    fun execute(
        command: String,
        input: ByteArray = ByteArray(0),
        timeoutSeconds: Long = 120,
    ): CommandReply

    fun upload(
        path: String,
        source: InputStream,
        maximumBytes: Long,
    ): String
}
