/*
 * Models update progress as a closed set of states for exhaustive `when` matching. Only Ready
 * carries data: a manifest, an optional verified artifact, and a status that defaults to None.
 */
package app.welberia.client.update

sealed interface UpdateUiState {
    data object Idle : UpdateUiState
    data object Checking : UpdateUiState
    data object Latest : UpdateUiState
    data object Unavailable : UpdateUiState
    data class Ready(
        val manifest: UpdateManifest,
        val artifact: VerifiedUpdateArtifact? = null,
        val status: ReadyStatus = ReadyStatus.None,
    ) : UpdateUiState
    data object Downloading : UpdateUiState
    data object Verifying : UpdateUiState
    data object DownloadFailed : UpdateUiState
    data object PackageRejected : UpdateUiState
}
