/*
 * Process-wide lock that serializes APK downloads across all UpdateTransport instances.
 */
package app.welberia.client.update

import kotlinx.coroutines.sync.Mutex

val updateDownloadMutex = Mutex()
