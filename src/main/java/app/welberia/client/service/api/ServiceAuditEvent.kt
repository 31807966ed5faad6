/*
 * Holds one audit log entry: who acted on whom, the action taken and when it happened.
 */
package app.welberia.client.service.api

import java.time.Instant

data class ServiceAuditEvent(
    val id: String,
    val actorId: String,
    val targetId: String,
    val action: String,
    val at: Instant,
    val actorLabel: String,
    val targetLabel: String,
) {
    /**
     * Hides ids and labels, so logged events show only the action and time.
     */
    override fun toString(): String =
        "ServiceAuditEvent(id=[redacted], actorId=[redacted], targetId=[redacted], " +
            "action=$action, at=$at, labels=[redacted])"
}
