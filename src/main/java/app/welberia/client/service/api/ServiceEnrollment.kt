/*
 * Holds an enrollment's id, status and optional profile; toString hides the id and any profile.
 */
package app.welberia.client.service.api

data class ServiceEnrollment(
    val id: String,
    val status: String,
    val profile: ServiceConnectionProfile?,
) {
    override fun toString(): String =
        "ServiceEnrollment(id=[redacted], status=$status, profile=${if (profile == null) "null" else "[redacted]"})"
}
