/*
 * Enumerates update readiness states around install permission and the installer.
 */
package app.welberia.client.update

enum class ReadyStatus { None, PermissionRequired, PermissionReturned, InstallerOpened }
