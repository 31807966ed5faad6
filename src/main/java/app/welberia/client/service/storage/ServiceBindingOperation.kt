/*
 * Pairs an operation id with an integer slot, and equality covers both.
 */
package app.welberia.client.service.storage

data class ServiceBindingOperation(val operationId: String, val slot: Int)
