/*
 * Maps failures to short string error codes, one function for transport exceptions and one for
 * HTTP statuses. The transport mapper walks the cause chain and returns early on a certificate
 * validity-time failure. Otherwise it reports the strongest flag it saw.
 */
package app.welberia.client.service.api

import java.net.SocketTimeoutException
import java.security.cert.CertPathValidatorException
import java.security.cert.CertificateExpiredException
import java.security.cert.CertificateNotYetValidException

import javax.net.ssl.SSLException

internal fun serviceTransportError(error: Exception): String {
    var current: Throwable? = error
    var sawTls = false
    var sawTimeout = false
    // Checks at most eight links of the cause chain; once the chain ends, the remaining passes do
    // nothing.
    repeat(8) {
        val value = current ?: return@repeat
        if (
            value is CertificateExpiredException ||
                value is CertificateNotYetValidException ||
                (
                    value is CertPathValidatorException &&
                        value.reason in setOf(
                            CertPathValidatorException.BasicReason.EXPIRED,
                            CertPathValidatorException.BasicReason.NOT_YET_VALID,
                        )
                    )
        ) {
            return "certificate_time_invalid"
        }
        // Flags build up along the chain, so an SSLException wrapping a timeout still gives
        // tls_error.
        sawTls = sawTls || value is SSLException
        sawTimeout = sawTimeout || value is SocketTimeoutException
        current = value.cause
    }
    return when {
        sawTls -> "tls_error"
        sawTimeout -> "network_timeout"
        else -> "network_error"
    }
}

/**
 * A 429 is checked before the ranges, so 503 gives service_unavailable, while 404 depends on
 * unknownCode.
 */
internal fun serviceHttpError(status: Int, unknownCode: Boolean = false): String =
    when {
        status == 429 -> "rate_limited"
        status in 500..599 -> "service_unavailable"
        status in 300..399 -> "service_redirect_rejected"
        unknownCode -> "service_error"
        else -> "invalid_error_response"
    }
