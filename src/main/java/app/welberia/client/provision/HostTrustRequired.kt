/*
 * An exception carrying a fingerprint, with host_trust_required as its message.
 */
package app.welberia.client.provision

class HostTrustRequired(val fingerprint: String) : Exception("host_trust_required")
