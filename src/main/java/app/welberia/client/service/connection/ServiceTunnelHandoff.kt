/*
 * Supplies the single shared mailbox through which grants are passed.
 */
package app.welberia.client.service.connection

internal object ServiceTunnelHandoff {
    val mailbox = ServiceGrantMailbox()
}
