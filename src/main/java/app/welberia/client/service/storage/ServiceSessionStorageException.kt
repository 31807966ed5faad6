/*
 * A failure that carries a short code, also used as its message.
 */
package app.welberia.client.service.storage

class ServiceSessionStorageException(val code: String) : Exception(code)
