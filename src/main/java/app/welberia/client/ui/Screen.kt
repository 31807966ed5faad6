/*
 * Enumerates the screens the client UI can show; declaration order fixes each ordinal.
 */
package app.welberia.client.ui

enum class Screen { Home, Servers, Settings, Setup, Manage, Pairing, Scan, Transfer, Diagnostics }
