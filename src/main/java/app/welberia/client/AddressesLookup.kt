package app.welberia.client

import app.welberia.client.pairing.PairingLan

internal class AddressesLookup {
    /**
     * Forwards the LAN address list from `PairingLan` unchanged.
     */
    suspend fun execute(): List<String> = PairingLan.availableAddresses()
}
