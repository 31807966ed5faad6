/*
 * Has a single method, so a lambda can supply a NodePackage on each load call.
 */
package app.welberia.client.service.provision

fun interface NodePackageSource { fun load(): NodePackage }
