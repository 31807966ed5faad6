/*
 * Carries a short error code string, which also serves as the exception message.
 */
package app.welberia.client.service.storage

internal class ServiceDeviceStorageException(val code: String) : Exception(code)
