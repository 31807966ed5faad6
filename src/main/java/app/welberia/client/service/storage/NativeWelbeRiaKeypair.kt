/*
 * Adapts a NativeWelbeRia to a plain () -> String function, so callers get keypair strings without
 * holding NativeWelbeRia.
 */
package app.welberia.client.service.storage

import app.welberia.client.vpn.NativeWelbeRia

/** Function reference to [NativeWelbeRia.keypair]. */
internal class NativeWelbeRiaKeypair(private val nativeWelbeRia: NativeWelbeRia) : () -> String {
    override fun invoke(): String = nativeWelbeRia.keypair()
}
