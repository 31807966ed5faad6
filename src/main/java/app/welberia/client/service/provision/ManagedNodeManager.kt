/*
 * Provisions a node over SSH as a resumable sequence whose stored record moves Saved, Prepared,
 * Registered, Activated, with each step saved before the next one starts. A later call for the
 * same account and draft picks up where the last one stopped. runAutomatic discovers network
 * settings from the host and builds the draft, while run takes a draft from the caller. Both go
 * through withOperation, which allows one operation at a time and wipes the password, and then
 * through runResolved, which calls the agent's prepare and activate around the service
 * registration. Host keys are pinned by SHA256 fingerprint, cancel() is observed at each
 * checkpoint, and finish() clears an Activated record.
 */
package app.welberia.client.service.provision

import app.welberia.client.provision.HostTrustRequired
import app.welberia.client.provision.SshTarget
import app.welberia.client.service.api.ServiceAccount
import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceNodeRegistration
import app.welberia.client.service.api.ServiceSession
import app.welberia.client.service.api.validateServiceOrigin
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext

/**
 * A single instance serialises its own operations through busy, so concurrent calls on the same
 * manager fail with "busy" instead of interleaving.
 */
class ManagedNodeManager(
    origin: String,
    private val api: ServiceApi,
    private val store: ManagedNodeStore,
    private val remote: ManagedNodeRemote
) {
    /**
     * Stored records are keyed by this normalised origin together with the account id.
     */
    private val origin = validateServiceOrigin(origin)
    private val busy = AtomicBoolean(false)
    /**
     * Set by cancel() and reset by withOperation at start and end, so a stale cancel never stops
     * the next operation.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * The job of the running operation, so cancel() can cancel it from outside the coroutine.
     */
    private val activeJob = AtomicReference<Job?>(null)

    /**
     * Verifies the session with the service before reading the store; returns null when this
     * origin and account have no record.
     */
    suspend fun pending(session: ServiceSession): ManagedNodeSummary? {
        checkSession(session)
        return store.load(origin, session.account.id)?.summary()
    }

    suspend fun runAutomatic(
        session: ServiceSession,
        target: SshTarget,
        password: CharArray,
        fingerprint: String?,
        onProgress: (ManagedNodeStep) -> Unit = {}
    ): ManagedNodeResult = withOperation(password) {
        runAutomaticResolved(session, target, password, fingerprint, onProgress)
    }

    private suspend fun runAutomaticResolved(
        session: ServiceSession,
        target: SshTarget,
        password: CharArray,
        fingerprint: String?,
        onProgress: (ManagedNodeStep) -> Unit
    ): ManagedNodeResult {
        var channel: ManagedNodeChannel? = null
        try {
            currentCoroutineContext().ensureActive()
            target.validate()
            // Passwords longer than 256 characters are rejected. An empty password is accepted
            // only without a fingerprint, because that path only probes the host key; an empty
            // password with a fingerprint gives invalid_credentials.
            if (password.size > 256 || fingerprint != null && password.isEmpty()) {
                throw ServiceException("invalid_credentials")
            }
            // Expects "SHA256:" followed by exactly 43 Base64 characters, which is the unpadded
            // encoding of a 32-byte digest.
            if (fingerprint != null && !Regex("SHA256:[A-Za-z0-9+/]{43}").matches(fingerprint)) {
                throw ServiceException("invalid_request")
            }
            val account = checkSession(session)
            if (!account.admin) throw ServiceException("forbidden")
            val pending = store.load(origin, account.id)
            // A stored record takes precedence over discovery, but only for the same target; a
            // different target gives conflict until finish clears the record.
            if (pending != null) {
                if (pending.draft.target != target) throw ServiceException("conflict")
                return runResolved(
                    session,
                    pending.draft,
                    password,
                    fingerprint,
                    onProgress
                )
            }
            onProgress(ManagedNodeStep.CheckingAccess)
            val provisioning = api.adminProvisioning(session.token)
            // The agent origin from the service must already be in normalised form; a value that
            // validateServiceOrigin would change is rejected.
            val agentOrigin = validateServiceOrigin(provisioning.agentOrigin)
            if (agentOrigin != provisioning.agentOrigin) throw ServiceException("invalid_response")
            currentCoroutineContext().ensureActive()
            val discovery = if (fingerprint != null) {
                onProgress(ManagedNodeStep.Connecting)
                // discover gets a copy that is zeroed here, so the caller's array stays intact for
                // runResolved.
                val copy = password.copyOf()
                try {
                    remote.discover(target, copy, fingerprint)
                } finally {
                    copy.fill('\u0000')
                }
            } else {
                onProgress(ManagedNodeStep.Connecting)
                // Without a known fingerprint the open is only a probe for the host key.
                try {
                    // If open returns without raising HostTrustRequired, the method still stops
                    // with host_trust_required; channel is kept so finally closes it.
                    channel = remote.open(target, CharArray(0), null)
                    throw ServiceException("host_trust_required")
                } catch (required: HostTrustRequired) {
                    if (!Regex("SHA256:[A-Za-z0-9+/]{43}").matches(required.fingerprint)) {
                        throw ServiceException("invalid_response")
                    }
                    // The caller confirms this fingerprint and calls runAutomatic again with it
                    // and a password.
                    return ManagedNodeResult.NeedsAutomaticTrust(
                        ManagedNodeAutomaticTrust(target, required.fingerprint)
                    )
                }
            }
            currentCoroutineContext().ensureActive()
            // The endpoint name is built from the target IP, and the port, egress and subnet come
            // from the host's discovery.
            val draft = ManagedNodeDraft(
                target,
                "ZZ",
                "WelbeRia ${target.ip}",
                discovery.vpnPort,
                discovery.egress,
                discovery.subnet,
                agentOrigin
            )
            draft.validate()
            currentCoroutineContext().ensureActive()
            // runResolved repeats the credential and session checks, so this path is checked again
            // before anything is saved.
            return runResolved(session, draft, password, fingerprint, onProgress)
        } finally {
            // Errors while closing are swallowed so they do not replace the result or the original
            // exception.
            try {
                channel?.close()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Same flow as runAutomatic, but with a draft given by the caller and no discovery.
     */
    suspend fun run(
        session: ServiceSession,
        draft: ManagedNodeDraft,
        password: CharArray,
        fingerprint: String?,
        onProgress: (ManagedNodeStep) -> Unit = {}
    ): ManagedNodeResult = withOperation(password) {
        runResolved(session, draft, password, fingerprint, onProgress)
    }

    private suspend fun runResolved(
        session: ServiceSession,
        draft: ManagedNodeDraft,
        password: CharArray,
        fingerprint: String?,
        onProgress: (ManagedNodeStep) -> Unit
    ): ManagedNodeResult {
        var channel: ManagedNodeChannel? = null
        try {
            checkpoint()
            draft.validate()
            // The draft's agent origin must already be normalised, the same rule that runAutomatic
            // applies to the service's value.
            if (validateServiceOrigin(draft.agentOrigin) != draft.agentOrigin) {
                throw ServiceException("invalid_origin")
            }
            if (password.size > 256 || password.isEmpty() && fingerprint != null) {
                throw ServiceException("invalid_credentials")
            }
            if (fingerprint != null && !Regex("SHA256:[A-Za-z0-9+/]{43}").matches(fingerprint)) {
                throw ServiceException("invalid_request")
            }
            onProgress(ManagedNodeStep.CheckingAccess)
            val account = checkSession(session)
            if (!account.admin) throw ServiceException("forbidden")
            var pending = store.load(origin, account.id)
            // The release id is read on Dispatchers.IO before it is compared with the stored
            // record.
            val releaseId = withContext(Dispatchers.IO) { remote.releaseId }
            checkpoint()
            if (pending != null) {
                // A record resumes only with the same draft, account and origin, and with the same
                // fingerprint if one is given. A different release is accepted only while the
                // phase is still Saved; for example, Prepared with another release gives conflict.
                if (pending.draft != draft ||
                    fingerprint != null && pending.fingerprint != fingerprint ||
                    pending.releaseId != releaseId &&
                    pending.phase != ManagedNodePhase.Saved ||
                    pending.accountId != account.id ||
                    pending.origin != origin
                ) {
                    throw ServiceException("conflict")
                }
                // An Activated record returns Complete without connecting, so this works even with
                // an empty password.
                if (pending.phase == ManagedNodePhase.Activated) {
                    return ManagedNodeResult.Complete(pending.summary())
                }
                // Any other phase opens a connection below, so it needs a password.
                if (password.isEmpty()) throw ServiceException("invalid_credentials")
            } else if (fingerprint != null) {
                onProgress(ManagedNodeStep.Connecting)
                // The host key is checked before any secrets are generated or saved; a mismatch
                // returns a trust result and nothing is stored.
                channel = try {
                    remote.open(draft.target, password, fingerprint)
                } catch (required: HostTrustRequired) {
                    return needsTrust(draft, required.fingerprint)
                }
                checkpoint()
                checkAccess(session)
                val signingKey = api.nodeSigningKey(session.token)
                requireHexKey(signingKey)
                // The 32 random bytes become a 43-character unpadded Base64url token, and the
                // source bytes are zeroed afterwards.
                val agentToken = ByteArray(32).also(SecureRandom()::nextBytes).let { bytes ->
                    try {
                        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
                    } finally {
                        bytes.fill(0)
                    }
                }
                // The 32 random bytes become 64 lowercase hex characters; %02x on a Byte prints
                // negative values as two unsigned digits.
                val headerProtectionKey = ByteArray(32).also(SecureRandom()::nextBytes).let { bytes ->
                    try {
                        bytes.joinToString("") { "%02x".format(it) }
                    } finally {
                        bytes.fill(0)
                    }
                }
                // The first UUID is the operation id and the second is the node id, matching the
                // constructor order used below.
                pending = ManagedNodePending(
                    origin,
                    account.id,
                    UUID.randomUUID().toString(),
                    UUID.randomUUID().toString(),
                    draft,
                    fingerprint,
                    signingKey,
                    agentToken,
                    headerProtectionKey,
                    releaseId
                )
                checkpoint()
                // Saved before the agent or the service is touched, so a retry reuses the same ids
                // and secrets instead of creating new ones.
                store.save(pending)
            } else {
                onProgress(ManagedNodeStep.Connecting)
                // Without a known fingerprint the open is only a probe for the host key.
                try {
                    channel = remote.open(draft.target, CharArray(0), null)
                    throw ServiceException("host_trust_required")
                } catch (required: HostTrustRequired) {
                    return needsTrust(draft, required.fingerprint)
                }
            }
            checkpoint()
            // On a resumed record no channel is open yet, so it connects with the stored
            // fingerprint.
            if (channel == null) {
                onProgress(ManagedNodeStep.Connecting)
                channel = try {
                    remote.open(draft.target, password, pending!!.fingerprint)
                } catch (required: HostTrustRequired) {
                    return needsTrust(draft, required.fingerprint)
                }
            }
            // A saved operation that has not reached the node yet adopts the current release.
            var current = if (pending!!.phase == ManagedNodePhase.Saved && pending.releaseId != releaseId) {
                // Copies every field and replaces only the release id; phase and serverPublicKey
                // are kept.
                ManagedNodePending(
                    pending.origin,
                    pending.accountId,
                    pending.operationId,
                    pending.nodeId,
                    pending.draft,
                    pending.fingerprint,
                    pending.signingKey,
                    pending.agentToken,
                    pending.headerProtectionKey,
                    releaseId,
                    pending.phase,
                    pending.serverPublicKey
                )
            } else {
                pending
            }
            // Prepare runs again for Prepared and Registered records, so a resumed operation
            // always re-prepares the agent. The agent must keep the same node id and, once a key
            // is stored, the same server public key, or the run fails with conflict.
            if (current.phase in setOf(
                    ManagedNodePhase.Saved,
                    ManagedNodePhase.Prepared,
                    ManagedNodePhase.Registered
                )
            ) {
                checkAccess(session)
                onProgress(ManagedNodeStep.Preparing)
                val agent = channel!!.prepare(current)
                checkpoint()
                if (agent.nodeId != current.nodeId) throw ServiceException("invalid_response")
                requireHexKey(agent.serverPublicKey)
                current.serverPublicKey?.let {
                    if (it != agent.serverPublicKey) throw ServiceException("conflict")
                }
                // Only Saved advances here, and it records the agent's key, which the registration
                // needs.
                if (current.phase == ManagedNodePhase.Saved) {
                    current = current.advance(ManagedNodePhase.Prepared, agent.serverPublicKey)
                    store.save(current)
                }
            }
            if (current.phase == ManagedNodePhase.Prepared) {
                checkpoint()
                checkAccess(session)
                onProgress(ManagedNodeStep.Registering)
                // Prepared is only ever saved with a server key, so a missing key means the stored
                // record is inconsistent.
                val serverKey = current.serverPublicKey ?: throw ServiceException("invalid_response")
                val node = api.registerNode(
                    session.token,
                    ServiceNodeRegistration(
                        current.operationId,
                        current.nodeId,
                        current.draft.country,
                        current.draft.name,
                        current.draft.endpoint,
                        serverKey,
                        current.draft.subnet,
                        current.headerProtectionKey,
                        current.agentToken
                    )
                )
                checkpoint()
                // The service must echo every submitted field and return a new node in "draft"
                // status at revision 1 that is not yet available. Otherwise the record stays
                // Prepared, and the next run registers again with the same operation id.
                if (node.id != current.nodeId ||
                    node.country != current.draft.country ||
                    node.name != current.draft.name ||
                    node.endpoint != current.draft.endpoint ||
                    node.serverPublicKey != current.serverPublicKey ||
                    node.status != "draft" ||
                    node.revision != 1L
                ) {
                    throw ServiceException("invalid_response")
                }
                if (node.available) throw ServiceException("invalid_response")
                // Saved before activation, so a failed activate is retried without registering
                // again.
                current = current.advance(ManagedNodePhase.Registered)
                store.save(current)
            }
            if (current.phase == ManagedNodePhase.Registered) {
                checkpoint()
                checkAccess(session)
                onProgress(ManagedNodeStep.Activating)
                val agent = channel!!.activate(current)
                checkpoint()
                // Activation must report the same node and key that the service registered.
                if (agent.nodeId != current.nodeId ||
                    agent.serverPublicKey != current.serverPublicKey
                ) {
                    throw ServiceException("invalid_response")
                }
                current = current.advance(ManagedNodePhase.Activated)
                // The Activated record stays in the store until finish() clears it, so pending()
                // can still report the summary.
                store.save(current)
            }
            checkpoint()
            onProgress(ManagedNodeStep.Complete)
            return ManagedNodeResult.Complete(current.summary())
        } finally {
            try {
                channel?.close()
            } catch (ignored: Exception) {
            }
        }
    }

    /**
     * Takes ownership of the password: it is zeroed on every path, including the busy rejection,
     * so the caller's array is empty afterwards.
     */
    private suspend fun <T> withOperation(
        password: CharArray,
        block: suspend () -> T
    ): T {
        // compareAndSet lets only one caller in; a second concurrent call fails at once with
        // "busy".
        if (!busy.compareAndSet(false, true)) {
            password.fill('\u0000')
            throw ServiceException("busy")
        }
        cancelled.set(false)
        val job = currentCoroutineContext().job
        activeJob.set(job)
        return try {
            block()
        } finally {
            password.fill('\u0000')
            // Clears the reference only if it still points to this job.
            activeJob.compareAndSet(job, null)
            busy.set(false)
            cancelled.set(false)
        }
    }

    /**
     * Sets the flag, cancels the active job if there is one, and always cancels remote. The flag
     * takes effect at the next checkpoint, and withOperation resets it when a new operation
     * starts.
     */
    fun cancel() {
        cancelled.set(true)
        activeJob.get()?.cancel()
        remote.cancel()
    }

    /**
     * Clears only an Activated record for this origin and account; records in earlier phases stay
     * so the operation can resume.
     */
    suspend fun finish(session: ServiceSession) {
        val account = checkSession(session)
        val pending = store.load(origin, account.id) ?: return
        if (pending.phase != ManagedNodePhase.Activated ||
            pending.origin != origin ||
            pending.accountId != account.id
        ) return
        store.clear(origin, account.id, pending.operationId)
    }

    private suspend fun checkSession(session: ServiceSession): ServiceAccount {
        // Expiry is checked both before and after the network call, because api.me can take long
        // enough for the session to expire.
        if (session.token.isBlank() || !Instant.now().isBefore(session.expiresAt)) {
            throw ServiceException("unauthorized")
        }
        val account = api.me(session.token)
        if (!Instant.now().isBefore(session.expiresAt)) {
            throw ServiceException("unauthorized")
        }
        // The service's account must match the session's account, have a non-blank id, and be
        // admin in both the live and the cached views.
        if (account.id != session.account.id ||
            account.id.isBlank() ||
            !account.admin ||
            !session.account.admin
        ) {
            throw ServiceException("forbidden")
        }
        return account
    }

    /**
     * Called before each step that changes state on the agent or the service, so losing admin
     * rights or an expired session stops the run between steps.
     */
    private suspend fun checkAccess(session: ServiceSession) {
        checkpoint()
        checkSession(session)
        checkpoint()
    }

    /**
     * Covers both coroutine cancellation and the flag set by cancel(), so either one stops the run
     * at the next checkpoint.
     */
    private suspend fun checkpoint() {
        currentCoroutineContext().ensureActive()
        if (cancelled.get()) throw CancellationException("cancelled")
    }

    /**
     * The fingerprint reported by the remote is format-checked before the caller is asked to trust
     * it.
     */
    private fun needsTrust(draft: ManagedNodeDraft, fingerprint: String): ManagedNodeResult {
        if (!Regex("SHA256:[A-Za-z0-9+/]{43}").matches(fingerprint)) {
            throw ServiceException("invalid_response")
        }
        return ManagedNodeResult.NeedsTrust(ManagedNodeTrust(draft, fingerprint))
    }

    /**
     * Requires exactly 64 lowercase hex characters (32 bytes) and also rejects a value made only
     * of '0' characters.
     */
    private fun requireHexKey(value: String) {
        if (!Regex("[0-9a-f]{64}").matches(value) || value.all { it == '0' }) {
            throw ServiceException("invalid_response")
        }
    }
}
