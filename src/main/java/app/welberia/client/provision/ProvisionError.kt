/*
 * Fixed failure codes that a provisioning or management run can report; each constant carries the
 * lowercase string used as its code, which ProvisionFailure also uses as its message.
 */
package app.welberia.client.provision

// Stable, secret-free failure codes.
enum class ProvisionError(val code: String) {
    INVALID_INPUT("invalid_input"),
    HOST_KEY_CHANGED("host_key_changed"),
    AUTHENTICATION_FAILED("authentication_failed"),
    CONNECTION_FAILED("connection_failed"),
    SOCKET_PROTECTION_FAILED("socket_protection_failed"),
    UNSUPPORTED_SERVER("unsupported_server"),
    /**
     * Same string that the bootstrap Python script prints in its failure JSON.
     */
    BOOTSTRAP_FAILED("bootstrap_failed"),
    PACKAGE_INVALID("package_invalid"),
    INSTALL_FAILED("install_failed"),
    DISCOVERY_FAILED("discovery_failed"),
    DEPENDENCY_FAILED("dependency_failed"),
    ENROLL_FAILED("enroll_failed"),
    BOOTSTRAP_HOST_UNSUPPORTED("bootstrap_host_unsupported"),
    BOOTSTRAP_MANAGER_MISSING("bootstrap_manager_missing"),
    BOOTSTRAP_UPDATE_FAILED("bootstrap_update_failed"),
    BOOTSTRAP_INSTALL_FAILED("bootstrap_install_failed"),
    BOOTSTRAP_TIMEOUT("bootstrap_timeout"),
    BOOTSTRAP_VERIFICATION_FAILED("bootstrap_verification_failed"),
    PROFILE_INVALID("profile_invalid"),
    BUSY("busy"),
    CANCELLED("cancelled"),
    VISUAL_REVIEW_DISABLED("visual_review_disabled"),
    OPERATION_FAILED("operation_failed"),
}
