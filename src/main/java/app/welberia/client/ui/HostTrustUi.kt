package app.welberia.client.ui

/** A host whose fingerprint the user must verify. */
data class HostTrustUi(val host: String, val port: Int, val fingerprint: String)
