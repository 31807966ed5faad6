/*
 * Steps a provisioning run reports, listed from connecting through completion.
 */
package app.welberia.client.provision

enum class ProvisionStage {
    CONNECTING,
    AUTHENTICATING,
    CHECKING_SERVER,
    BOOTSTRAPPING,
    UPLOADING,
    INSTALLING,
    ENROLLING,
    COMPLETE,
}
