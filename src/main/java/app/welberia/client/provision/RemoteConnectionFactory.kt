/*
 * A fun interface, so a lambda can supply new RemoteConnection instances.
 */
package app.welberia.client.provision

fun interface RemoteConnectionFactory {
    fun create(): RemoteConnection
}
