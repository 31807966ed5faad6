/*
 * Passed to NativeWelbeRia.start; it takes a socket file descriptor and reports success.
 */
package app.welberia.client.vpn

fun interface SocketProtector {
    fun protect(fd: Int): Boolean
}
