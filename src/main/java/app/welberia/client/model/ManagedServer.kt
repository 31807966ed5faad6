/*
 * SSH-reachable server record, defaulting to port 22 and user root.
 */
package app.welberia.client.model

data class ManagedServer(
    val id: String,
    val name: String,
    val host: String,
    val sshPort: Int = 22,
    val username: String = "root",
    val hostFingerprint: String? = null,
    val installationId: String? = null,
    val serverVersion: String? = null
) {
    /**
     * Prints only the id, hiding every other field.
     */
    override fun toString() = "ManagedServer(id=$id, credentials=excluded)"
}
