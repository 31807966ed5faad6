/*
 * Maps a service origin to its storage key: the domain origin is stored under the legacy address.
 */
package app.welberia.client.service

import app.welberia.client.service.api.validateServiceOrigin

// The domain origin is stored under the legacy origin.
const val DOMAIN_SERVICE_ORIGIN = "https://api.service.example"

const val LEGACY_SERVICE_ORIGIN = "https://203.0.113.10"

fun serviceStorageOrigin(origin: String): String {
    // An empty origin skips validation and returns unchanged.
    if (origin.isEmpty()) return origin
    val valid = validateServiceOrigin(origin)
    return if (valid == DOMAIN_SERVICE_ORIGIN) LEGACY_SERVICE_ORIGIN else valid
}
