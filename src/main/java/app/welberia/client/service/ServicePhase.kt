/*
 * Enumerates the five phases the service state can take.
 */
package app.welberia.client.service

enum class ServicePhase { Unconfigured, Loading, SignedOut, Account, StorageError }
