/*
 * The ordered phases a pending operation moves through, starting at Saved.
 */
package app.welberia.client.service.provision

enum class ManagedNodePhase { Saved, Prepared, Registered, Activated }
