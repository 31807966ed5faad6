/*
 * Holds one enrollment operation's ids, and keeps the session tag out of its string form.
 */
package app.welberia.client.service.storage

data class ServiceEnrollmentOperation(
    val operationId: String,
    val nodeId: String,
    val sessionTag: String,
) {
    override fun toString() =
        "ServiceEnrollmentOperation(operationId=$operationId, nodeId=$nodeId, sessionTag=[REDACTED])"
}
