/*
 * Loads the native library on first access; the handle that start returns is then passed to stats
 * and stop.
 */
package app.welberia.client.vpn

object NativeWelbeRia {
    init {
        System.loadLibrary("welberia_android")
    }

    external fun keypair(): String
    external fun start(tunFd: Int, uapi: String, protector: SocketProtector): Long
    external fun stats(handle: Long): String
    external fun stop(handle: Long)
}
