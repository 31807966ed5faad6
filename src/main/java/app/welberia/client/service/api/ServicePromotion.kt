/*
 * Promotion data: kind, code, source, percent, trial days and an optional expiry instant.
 */
package app.welberia.client.service.api

import java.time.Instant

data class ServicePromotion(
    val kind: String,
    val code: String,
    val source: String,
    val percent: Int,
    val trialDays: Int,
    val expiresAt: Instant?,
)
