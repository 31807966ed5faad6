/*
 * Storage failure whose short code, such as storage_corrupt, also serves as its message.
 */
package app.welberia.client.service.pairing

class TvPairingStorageException(val code: String) : Exception(code)
