package app.welberia.client.ui

/** Phone-side pairing state. */
data class PairingPhoneUi(
    val televisionName: String,
    val localAddress: String,
    val serverName: String,
)
