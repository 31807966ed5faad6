/*
 * Defines the closed set of user actions the UI layer can dispatch, so a `when` over UiAction can
 * be exhaustive without an else branch. Actions carrying passwords or scanned pairing JSON
 * override toString, so printing or logging them shows only a redacted label. Setup's ip and port
 * arrive as raw Strings.
 */
package app.welberia.client.ui

internal sealed interface UiAction {
  data class Setup(
    val ip: String,
    val port: String,
    val user: String,
    val password: CharArray,
  ) : UiAction {
    override fun toString(): String = "Setup(redacted)"
  }

  data object TrustHost : UiAction

  data class PairAuthorize(val password: CharArray) : UiAction {
    override fun toString(): String = "PairAuthorize(redacted)"
  }

  data object StartPairing : UiAction

  data object ScanPairing : UiAction

  data class ScannedPairing(val json: String) : UiAction {
    override fun toString(): String = "ScannedPairing(redacted)"
  }

  data class ScanError(val code: String) : UiAction

  data object AcceptPairing : UiAction

  data object RejectPairing : UiAction

  data object CancelSensitive : UiAction

  /**
   * revoke defaults to false, so a Manage built with only a password means the non-revoking case.
   */
  data class Manage(val password: CharArray, val revoke: Boolean = false) : UiAction {
    override fun toString(): String = "Manage(redacted)"
  }

  data object Connect : UiAction

  data object Disconnect : UiAction

  data object Import : UiAction

  data class Theme(val value: String) : UiAction

  data object SystemVpnSettings : UiAction

  data object ClearNotice : UiAction

  data class Select(val id: String) : UiAction

  data class Delete(val id: String) : UiAction
}
