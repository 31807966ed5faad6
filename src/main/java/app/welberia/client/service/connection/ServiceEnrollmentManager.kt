/*
 * Turns an approved, unexpired service session into a VPN lease for one node. It first makes sure
 * this device's stored identity sits in a permitted slot, then requests an enrollment and polls
 * until the service reports it ready. The ready enrollment is converted into a validated
 * WelbeRiaProfile. Bind and enrollment operations are taken from the device store before their
 * network calls and cleared only after the result is confirmed. prepare must run first; the grant
 * it returns reuses the same identity and profile id for every later refresh.
 */
package app.welberia.client.service.connection

import app.welberia.client.model.Awg31Preset
import app.welberia.client.model.KeyCodec
import app.welberia.client.model.ProfileValidator
import app.welberia.client.model.WelbeRiaProfile
import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceDevices
import app.welberia.client.service.api.ServiceEnrollment
import app.welberia.client.service.api.ServiceException
import app.welberia.client.service.api.ServiceNode
import app.welberia.client.service.api.ServiceSession
import app.welberia.client.service.storage.ServiceDeviceIdentity
import app.welberia.client.service.storage.ServiceDeviceStore

import java.security.MessageDigest
import java.time.Duration
import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Every time check goes through the injected clock, and origin together with the account id keys
 * every device-store call.
 */
public class ServiceEnrollmentManager(
    private val origin: String,
    private val api: ServiceApi,
    private val devices: ServiceDeviceStore,
    private val now: () -> Instant = Instant::now,
) {
    /**
     * The grant's refresh callback takes an expired flag: true re-runs the full request-and-wait,
     * while false polls the enrollment once and yields null while it is still pending.
     */
    public suspend fun prepare(
        session: ServiceSession,
        node: ServiceNode,
    ): ServiceVpnGrant {
        requireActive(session)
        if (node.status != "published" || !node.available) {
            throw ServiceException("node_unavailable")
        }
        val identity = devices.getOrCreate(origin, session.account.id)
        // Cancellation is checked between the store call and the network bind, so a cancelled
        // caller never starts a bind.
        currentCoroutineContext().ensureActive()
        bind(session, identity)
        // One profile id is created per grant and reused by every refresh, so refreshed profiles
        // keep the same id.
        val profileId = UUID.randomUUID().toString()
        val lease = requestAndWait(session, node, identity, profileId)
        currentCoroutineContext().ensureActive()
        return ServiceVpnGrant(lease) { expired ->
            requireActive(session)
            if (expired) requestAndWait(session, node, identity, profileId) else {
                val observed = api.enrollment(session.token, lease.enrollmentId)
                // A response describing a different enrollment is treated as malformed.
                if (observed.id != lease.enrollmentId) throw ServiceException("invalid_response")
                when (observed.status) {
                    "ready" -> convert(session, node, identity, profileId, observed)
                    "pending" -> null
                    "revoked" -> throw ServiceException("access_revoked")
                    else -> throw ServiceException("invalid_response")
                }
            }
        }
    }

    /**
     * Returns this device's id only when exactly one slot mentions its id or key, that slot lies
     * below deviceLimit, and both fields match; otherwise it returns null. For example, with
     * deviceLimit 2, a full match at index 3 gives null. Only expiry is checked here, not account
     * approval.
     */
    public suspend fun ownDeviceId(session: ServiceSession, observed: ServiceDevices): String? {
        if (!now().isBefore(session.expiresAt)) {
            throw ServiceException("unauthorized")
        }
        // The service must return exactly five slots and a limit from 1 to 5.
        if (observed.slots.size != 5 || observed.deviceLimit !in 1..5) {
            throw ServiceException("invalid_response")
        }
        val identity = devices.getOrCreate(origin, session.account.id)
        val matches = observed.slots.withIndex().filter {
            it.value.deviceId == identity.deviceId || it.value.publicKey == identity.publicKeyHex
        }
        return identity.deviceId.takeIf {
            matches.singleOrNull()?.takeIf { indexed ->
                indexed.index < observed.deviceLimit
            }?.value?.takeIf { slot ->
                slot.deviceId == identity.deviceId && slot.publicKey == identity.publicKeyHex
            } != null
        }
    }

    private fun requireActive(session: ServiceSession) {
        // Expiry is checked first, so an expired session reports unauthorized even when the
        // account is also unapproved.
        if (!now().isBefore(session.expiresAt)) throw ServiceException("unauthorized")
        if (session.account.status != "approved") throw ServiceException("forbidden")
    }

    private suspend fun bind(session: ServiceSession, identity: ServiceDeviceIdentity) {
        val observed = api.devices(session.token)
        if (observed.status != 1 || observed.slots.size != 5 || observed.deviceLimit !in 1..5) {
            throw ServiceException("forbidden")
        }
        val sameIdentity = observed.slots.withIndex().filter {
            it.value.deviceId == identity.deviceId || it.value.publicKey == identity.publicKeyHex
        }
        // Any slot naming this id or key counts as a match. A partial match, a duplicate, or a
        // match beyond the limit is a conflict rather than a reason to claim a new slot.
        if (sameIdentity.isNotEmpty()) {
            val current = sameIdentity.singleOrNull()
                ?.takeIf { indexed ->
                    indexed.index < observed.deviceLimit &&
                        indexed.value.deviceId == identity.deviceId &&
                        indexed.value.publicKey == identity.publicKeyHex
                } ?: throw ServiceException("device_binding_conflict")
            devices.confirmBinding(origin, session.account.id, current.index)
            return
        }
        // Among free slots under the limit, a previously used one is preferred over a never-used
        // one. For example, with free slots 1 (unused) and 3 (used), slot 3 is picked.
        val candidate = observed.slots.withIndex().filter {
            it.index < observed.deviceLimit &&
                it.value.deviceId.isEmpty() &&
                it.value.publicKey.isEmpty()
        }.let { free -> free.firstOrNull { it.value.used } ?: free.firstOrNull() }
            ?: throw ServiceException("device_limit_reached")
        // Reusing a previously used slot is refused while nextReplacementAt lies in the future; a
        // null time or a never-used slot skips the cooldown.
        if (candidate.value.used && observed.nextReplacementAt?.let { now().isBefore(it) } == true) {
            throw ServiceException("replacement_cooldown")
        }
        // The operation id recorded in the store is sent with the bind request.
        val operation = devices.binding(origin, session.account.id, candidate.index)
        currentCoroutineContext().ensureActive()
        val receipt = api.bindDevice(
            session.token, operation.operationId, candidate.index,
            identity.deviceId, identity.publicKeyHex,
        )
        if (receipt.deviceId != identity.deviceId) throw ServiceException("invalid_response")
        // The list is fetched again, and the bind is accepted only if the chosen slot, still
        // inside the limit, now holds this id and key.
        val confirmed = api.devices(session.token)
        val slot = confirmed.slots.getOrNull(candidate.index)
        if (
            confirmed.status != 1 || candidate.index >= confirmed.deviceLimit ||
            slot == null || slot.deviceId != identity.deviceId ||
            slot.publicKey != identity.publicKeyHex
        ) throw ServiceException("device_binding_conflict")
        // Any earlier throw leaves the recorded bind operation in the store.
        devices.clearBinding(origin, session.account.id, operation.operationId)
    }

    /**
     * Polls once per second until the enrollment leaves pending, all within 45 seconds, then
     * converts the result; running out of time raises node_confirmation_timeout.
     */
    private suspend fun requestAndWait(
        session: ServiceSession,
        node: ServiceNode,
        identity: ServiceDeviceIdentity,
        profileId: String,
    ): ServiceReadyLease {
        val tokenBytes = session.token.toByteArray(Charsets.US_ASCII)
        // The token bytes are wiped once the digest is computed.
        val tokenDigest = try {
            // Each byte is masked to 0..255 and written as two lowercase hex digits, so the
            // 32-byte digest gives 64 characters.
            MessageDigest.getInstance("SHA-256").digest(tokenBytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        } finally {
            tokenBytes.fill(0)
        }
        // The enrollment operation is keyed by account, token digest and node id.
        val operation = devices.enrollment(origin, session.account.id, tokenDigest, node.id)
        currentCoroutineContext().ensureActive()
        val lease = withTimeoutOrNull(45_000) {
        val observed = api.requestEnrollment(
            session.token, operation.operationId, node.id, identity.deviceId,
        )
        val id = observed.id
        var current = observed
        while (current.status == "pending") {
            delay(1_000)
            // Each poll re-checks the session, so polling stops once it expires or loses approval.
            requireActive(session)
            current = api.enrollment(session.token, id)
            if (current.id != id) throw ServiceException("invalid_response")
        }
        if (current.status == "revoked") {
            // A revoked enrollment clears its stored operation before throwing; the timeout and
            // other failures leave it in place.
            devices.clearEnrollment(origin, session.account.id, operation.operationId)
            throw ServiceException("access_revoked")
        }
        convert(session, node, identity, profileId, current)
        } ?: throw ServiceException("node_confirmation_timeout")
        currentCoroutineContext().ensureActive()
        // The operation is cleared only after conversion succeeds, outside the timeout window.
        devices.clearEnrollment(origin, session.account.id, operation.operationId)
        currentCoroutineContext().ensureActive()
        return lease
    }

    private fun convert(
        session: ServiceSession,
        node: ServiceNode,
        identity: ServiceDeviceIdentity,
        profileId: String,
        enrollment: ServiceEnrollment,
    ): ServiceReadyLease {
        val serviceProfile = enrollment.profile ?: throw ServiceException("invalid_response")
        // Every field the service returns must agree with this identity, this node and the
        // session's expiry before a profile is built.
        if (
            enrollment.status != "ready" ||
            serviceProfile.protocol != Awg31Preset.PROTOCOL ||
            serviceProfile.devicePublicKey != identity.publicKeyHex ||
            serviceProfile.serverPublicKey != node.serverPublicKey ||
            serviceProfile.endpoint != node.endpoint ||
            serviceProfile.ipv6 != "block" ||
            serviceProfile.expiresAt.isAfter(session.expiresAt)
        ) throw ServiceException("profile_binding_mismatch")
        val currentTime = now()
        // The lease must still be live and must end within 24 hours. At 10:00, an expiry of 09:59
        // gives lease_expired, and 10:01 the next day gives invalid_response.
        if (!serviceProfile.expiresAt.isAfter(currentTime)) throw ServiceException("lease_expired")
        if (serviceProfile.expiresAt.isAfter(currentTime.plus(Duration.ofHours(24)))) {
            throw ServiceException("invalid_response")
        }
        val profile = WelbeRiaProfile(
            id = profileId,
            name = node.name,
            privateKey = identity.privateKeyBase64,
            publicKey = KeyCodec.fromHex(serviceProfile.serverPublicKey),
            headerProtectionKey = KeyCodec.fromHex(serviceProfile.headerProtectionKey),
            addresses = listOf(serviceProfile.address),
            endpointHost = serviceProfile.endpoint.substringBeforeLast(':'),
            endpointPort = serviceProfile.endpoint.substringAfterLast(':').toInt(),
            dns = serviceProfile.dns,
            allowedIps = serviceProfile.allowedIps,
            mtu = serviceProfile.mtu,
            protocol = Awg31Preset.PROTOCOL,
            coreVersion = "3.1",
            clientPublicKey = KeyCodec.fromHex(identity.publicKeyHex),
        )
        // Validation runs before the lease is returned, so an invalid profile throws instead of
        // reaching the grant.
        ProfileValidator.validate(profile)
        return ServiceReadyLease(enrollment.id, profile, serviceProfile.expiresAt)
    }
}
