package app.welberia.client.pairing

/** Device identity shared with a pairing peer. */
data class PairingIdentity(
    val deviceName: String,
    val publicKeyHex: String,
)
