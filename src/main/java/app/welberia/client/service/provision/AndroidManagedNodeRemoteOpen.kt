/*
 * Opens an authenticated SSH channel to a managed node, having first loaded and verified the
 * package set, and returns it as a NodeChannel along with those packages and the shared active
 * slot. On success the slot stays taken and the channel owns the connection. On any failure the
 * connection is closed and the slot released. On every path the cancellation hook is disposed and
 * the caller's password is zeroed.
 */
package app.welberia.client.service.provision

import app.welberia.client.provision.ProvisionError
import app.welberia.client.provision.ProvisionFailure
import app.welberia.client.provision.SshTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive

internal suspend fun CoroutineScope.openChannel(
    target: SshTarget,
    remote: AndroidManagedNodeRemote,
    fingerprint: String?,
    password: CharArray,
): AndroidManagedNodeRemote.NodeChannel {
    coroutineContext.ensureActive()
    // Abort the remote session when the calling coroutine is cancelled.
    val cancellation = coroutineContext[Job]?.invokeOnCompletion(
        onCancelling = true,
        invokeImmediately = false,
    ) { cause ->
        if (cause is CancellationException) {
            remote.cancel()
        }
    }
    try {
        target.validate()
        remote.cancelled.set(false)
        val packages = remote.packages.load()
        // Packages are loaded and verified before any connection is created, so a rejected package
        // set never takes the slot.
        remote.verifyPackage(packages)
        coroutineContext.ensureActive()
        if (remote.cancelled.get()) throw ProvisionFailure(ProvisionError.CANCELLED)
        val created = remote.connections.create()
        if (!remote.active.compareAndSet(null, created)) {
            created.close()
            throw ProvisionFailure(ProvisionError.BUSY)
        }
        try {
            if (remote.cancelled.get()) throw ProvisionFailure(ProvisionError.CANCELLED)
            created.connect(
                target = target,
                expectedFingerprint = fingerprint,
                protectSocket = remote.protectSocket,
            )
            // A null fingerprint still reaches connect but always ends here as HOST_KEY_CHANGED,
            // so no channel is returned without an expected host key.
            if (fingerprint == null) throw ProvisionFailure(ProvisionError.HOST_KEY_CHANGED)
            val guardedPassword = password.copyOf()
            try {
                created.authenticate(target.user, guardedPassword)
            } finally {
                guardedPassword.fill('\u0000')
            }
            coroutineContext.ensureActive()
            if (remote.cancelled.get()) throw ProvisionFailure(ProvisionError.CANCELLED)
            return AndroidManagedNodeRemote.NodeChannel(
                connection = created,
                packages = packages,
                active = remote.active,
            )
        } catch (error: Throwable) {
            runCatching { created.close() }
            remote.active.compareAndSet(created, null)
            // If the coroutine was cancelled, this throws CancellationException instead of the
            // original error.
            coroutineContext.ensureActive()
            throw error
        }
    } finally {
        cancellation?.dispose()
        password.fill('\u0000')
    }
}
