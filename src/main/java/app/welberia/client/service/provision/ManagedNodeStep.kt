/*
 * The ordered stages of provisioning, from checking access to completion.
 */
package app.welberia.client.service.provision

enum class ManagedNodeStep { CheckingAccess, Connecting, Preparing, Registering, Activating, Complete }
