/*
 * Identifies an SSH host by ip and port; validate accepts only canonical dotted IPv4 without
 * leading zeros, rejecting first octets 0, 127 and 224 upward, plus port 1–65535 and user root.
 */
package app.welberia.client.provision

data class SshTarget(
    val ip: String,
    val port: Int = 22,
    val user: String = "root",
) {
    val serverId: String get() = "$ip:$port"

    fun validate() {
        val parts = ip.split('.')
        val validAddress = parts.size == 4 && parts.all {
            val octet = it.toIntOrNull() ?: -1
            octet in 0..255 && it == octet.toString()
        } && parts[0].toInt() !in setOf(0, 127) && parts[0].toInt() < 224
        if (!validAddress || port !in 1..65535 || user != "root") {
            throw ProvisionFailure(ProvisionError.INVALID_INPUT)
        }
    }
}
