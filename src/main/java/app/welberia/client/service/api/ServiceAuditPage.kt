/*
 * Holds one page of audit events and a nullable cursor, which can be null.
 */
package app.welberia.client.service.api

/** One service-audit page. The cursor is kept out of `toString`. */
data class ServiceAuditPage(val events: List<ServiceAuditEvent>, val nextCursor: String?) {
    /**
     * Prints only the event count, so no event contents appear either.
     */
    override fun toString(): String = "ServiceAuditPage(events=${events.size}, nextCursor=[redacted])"
}
