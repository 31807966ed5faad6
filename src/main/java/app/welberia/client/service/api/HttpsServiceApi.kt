/*
 * Implements the service API over HTTPS for device linking ("vlook"), registration and login. Each
 * public method checks its inputs, sends a request through the shared call and credentials
 * helpers, and then checks the JSON reply strictly. A reply is turned into a result object only if
 * it passes every check, and otherwise bad() is called. Request bodies and password arrays are
 * zeroed once they are used or rejected.
 */
package app.welberia.client.service.api

import com.google.gson.JsonObject
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL

/**
 * The private primary constructor takes a nullable transport and a nullable opener, and the public
 * constructors below let a caller supply at most one of them.
 */
class HttpsServiceApi private constructor(
    origin: String,
    transport: ServiceTransport?,
    connectionOpener: ((URL) -> HttpURLConnection)?
) : ServiceApi {
    private val origin = validateServiceOrigin(origin)

    // Without a custom opener, connections go direct and bypass any configured proxy.
    private val connectionOpener: (URL) -> HttpURLConnection = connectionOpener
        ?: { url -> url.openConnection(Proxy.NO_PROXY) as HttpURLConnection }
    private val wire: ServiceTransport = transport ?: ServiceTransport(::httpsRequest)

    constructor(origin: String) : this(origin, null, null)
    constructor(origin: String, transport: ServiceTransport) : this(origin, transport, null)
    constructor(
        origin: String,
        connectionOpener: (URL) -> HttpURLConnection
    ) : this(origin, null, connectionOpener)

    override suspend fun vlook(
        token: String,
        action: String,
        generation: String
    ): ServiceVLook {
        // An empty action reads the current state with GET, and the other actions are POSTs to
        // /v1/vlook/<action>.
        if (action !in setOf("", "begin", "poll", "check", "unlink"))
            throw ServiceException("invalid_request")
        // Only unlink sends a generation, so the value is checked only for that action.
        if (action == "unlink" && !generation.matches(Regex("[A-Za-z0-9_-]{1,128}")))
            throw ServiceException("invalid_request")
        // GET sends no body, unlink sends {"generation": ...}, and begin, poll and check send an
        // empty JSON object.
        val body = when {
            action.isEmpty() -> null
            action == "unlink" -> JsonObject().apply {
                addProperty("generation", generation)
            }.toString().toByteArray()
            else -> "{}".toByteArray()
        }
        try {
            val json = call(
                if (action.isEmpty()) "GET" else "POST",
                "/v1/vlook" + if (action.isEmpty()) "" else "/$action",
                token,
                body,
                setOf(200)
            )
            // The key set is checked with exact before any field is read.
            json.exact(
                setOf(
                    "state", "username", "generation", "code", "expires_at", "eligible",
                    "price_minor", "devices", "days", "currency"
                )
            )
            val state = json.str("state", 1, 16)
            val vlookUsername = json.str("username", 0, 255)
            val vlookGeneration = json.str("generation", 0, 128)
            val vlookCode = json.str("code", 0, 8)
            val vlookExpiresAt = json.nullableGoTime("expires_at")
            val eligible = if (json.req("eligible").isJsonNull) null else json.bool("eligible")
            // The offer terms are fixed, so any reply whose price_minor is not 9900, devices is
            // not 1, days is not 30 or currency is not RUB is refused.
            if (state !in setOf("unlinked", "pending", "expired", "linked") ||
                json.long("price_minor") != 9900L || json.integer("devices") != 1 ||
                json.integer("days") != 30 || json.str("currency", 3, 3) != "RUB"
            ) {
                bad()
            }
            if (vlookGeneration.isNotEmpty() && !vlookGeneration.matches(
                    Regex("[A-Za-z0-9_-]{1,128}")
                )
            ) bad()
            // A code may appear only in a begin reply whose state is pending, and it must be eight
            // characters from A-Z and 2-7.
            if (vlookCode.isNotEmpty() && (action != "begin" || state != "pending" ||
                        !vlookCode.matches(Regex("[A-Z2-7]{8}")))
            ) bad()
            // The fields must agree with the state. Unlinked carries nothing. Linked needs a
            // generation and a username but no expiry. Pending and expired need a generation and
            // an expiry, with no username and no eligible value.
            if (state == "unlinked" && (vlookGeneration.isNotEmpty() || vlookUsername.isNotEmpty() ||
                        vlookExpiresAt != null || eligible != null) ||
                state == "linked" && (vlookGeneration.isEmpty() || vlookUsername.isEmpty() ||
                        vlookExpiresAt != null) ||
                state in setOf("pending", "expired") && (vlookGeneration.isEmpty() ||
                        vlookUsername.isNotEmpty() || vlookExpiresAt == null || eligible != null)
            ) bad()
            return ServiceVLook(
                state = state,
                username = vlookUsername,
                generation = vlookGeneration,
                code = vlookCode,
                expiresAt = vlookExpiresAt,
                eligible = eligible
            )
        } finally {
            // This runs on both success and failure, so the sent bytes are zeroed either way. GET
            // has no body to clear.
            body?.fill(0)
        }
    }

    override suspend fun register(email: String, password: CharArray): ServiceAccount =
        parseAccount(credentials("/v1/auth/register", email, password, 201))

    override suspend fun registerWithClaim(
        email: String,
        password: CharArray,
        claim: String
    ): ServiceAccount {
        // The claim must be exactly 64 lowercase hex characters. The password is zeroed before the
        // throw because no request is made.
        if (!claim.matches(Regex("[0-9a-f]{64}"))) {
            password.fill('\u0000')
            throw ServiceException("device_claim_unavailable")
        }
        try {
            return parseAccount(credentials("/v1/auth/register", email, password, 201, claim))
        } catch (e: ServiceException) {
            // An older server rejects the claim field as an invalid request.
            if (e.code == "invalid_request") throw ServiceException("registration_requires_update")
            throw e
        }
    }

    override suspend fun registerWithClaim(
        email: String,
        password: CharArray,
        claim: String,
        trialCode: String?
    ): ServiceAccount {
        // A null trial code falls back to the overload above, which includes its invalid_request
        // mapping.
        if (trialCode == null) return registerWithClaim(email, password, claim)
        if (!claim.matches(Regex("[0-9a-f]{64}"))) {
            password.fill('\u0000')
            throw ServiceException("device_claim_unavailable")
        }
        // A trial code must be 3 to 32 letters, digits or hyphens, so "ABC-123" is accepted and
        // "AB" is not.
        if (!trialCode.matches(Regex("[A-Za-z0-9-]{3,32}"))) {
            password.fill('\u0000')
            throw ServiceException("trial_invalid")
        }
        return parseAccount(
            credentials("/v1/auth/register", email, password, 201, claim, trialCode)
        )
    }

    override suspend fun login(email: String, password: CharArray): ServiceSession {
        val json = credentials("/v1/auth/login", email, password, 200)
        json.exact(setOf("token", "expires_at", "account"))
        // The token must be exactly 43 characters long and must also pass isCanonicalToken.
        val token = json.str("token", 43, 43)
        if (!isCanonicalToken(token)) bad()
        return ServiceSession(
            token = token,
            expiresAt = instant(json.str("expires_at", 20, 40)),
            account = parseAccount(json.obj("account"))
        )
    }

}
