/*
 * Runs an app self-update flow and exposes its progress as Compose-observable state. check
 * compares a fetched manifest's version code with the installed one. download fetches the package
 * and verifies it. install verifies it again, then either asks for install permission or opens the
 * installer. Every operation goes through perform, which cancels prior work and tags the new job
 * with the current epoch. Only a job whose tag still equals the epoch may write state or clear the
 * shared job and transport fields.
 */
package app.welberia.client.update

import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class UpdateController(
    context: Context,
    private val origin: String,
    private val admin: Boolean,
) {
    private val appContext = context.applicationContext
    var state: UpdateUiState by mutableStateOf<UpdateUiState>(UpdateUiState.Idle)
        private set
    private var activeTransport: UpdateTransport? = null
    private var job: Job? = null

    // Bumped on every cancel so a running job can tell it has been superseded.
    private var epoch = 0L
    /**
     * Set true only by onResume, when install permission turns out granted after a
     * PermissionRequired state; every new operation resets it to false.
     */
    var permissionGrantedReturned = false
        private set

    fun check(scope: CoroutineScope) = perform(scope, UpdateUiState.Checking) { token ->
        val transport = UpdateTransport(origin, admin)
        activeTransport = transport
        val manifest = withContext(Dispatchers.IO) { transport.fetchManifest() }
        currentCoroutineContext().ensureActive()
        val installed = withContext(Dispatchers.IO) { installedVersion() }
        currentCoroutineContext().ensureActive()
        // Example: manifest versionCode 42 against installed 41 gives Ready; 41 or lower gives
        // Latest. A superseded job writes nothing.
        if (token == epoch) state = if (manifest.versionCode > installed) {
            UpdateUiState.Ready(manifest)
        } else UpdateUiState.Latest
    }

    fun download(scope: CoroutineScope, manifest: UpdateManifest) =
        perform(scope, UpdateUiState.Downloading) { token ->
            val transport = UpdateTransport(origin, admin)
            activeTransport = transport
            var file: File? = null
            try {
                file = withContext(Dispatchers.IO) {
                    transport.download(appContext, manifest)
                }
                currentCoroutineContext().ensureActive()
                // Throwing here, rather than returning, sends control through the catch below, so
                // the downloaded file of a superseded job is deleted.
                if (token != epoch) throw CancellationException("update superseded")
                state = UpdateUiState.Verifying
                // A null here raises IllegalStateException, which perform maps to DownloadFailed.
                val downloaded = checkNotNull(file) { "update_download" }
                val artifact = withContext(Dispatchers.IO) {
                    UpdatePackageVerifier.verify(appContext, downloaded, manifest)
                }
                currentCoroutineContext().ensureActive()
                if (token == epoch) state = UpdateUiState.Ready(manifest, artifact)
            } catch (t: Throwable) {
                // Any failure, including a verification rejection, removes the file before perform
                // maps the error to a state.
                file?.delete()
                throw t
            }
        }

    fun install(scope: CoroutineScope, artifact: VerifiedUpdateArtifact) =
        perform(scope, UpdateUiState.Verifying) { token ->
            val checked = withContext(Dispatchers.IO) {
                // The artifact is verified again rather than reused. The freshly returned result
                // is what gets stored and handed to the installer. A failure here ends in
                // PackageRejected because the initial state is Verifying.
                UpdatePackageVerifier.verify(appContext, artifact.file, artifact.manifest)
            }
            currentCoroutineContext().ensureActive()
            // A superseded install leaves state untouched and starts neither the permission
            // request nor the installer.
            if (token != epoch) return@perform
            if (!WelbeRiaUpdateInstaller.canInstall(appContext)) {
                state = UpdateUiState.Ready(artifact.manifest, checked, ReadyStatus.PermissionRequired)
                WelbeRiaUpdateInstaller.requestInstallPermission(appContext)
            } else {
                state = UpdateUiState.Ready(artifact.manifest, checked, ReadyStatus.InstallerOpened)
                WelbeRiaUpdateInstaller.launch(appContext, checked)
            }
        }

    fun onResume() {
        // Only a Ready state can be waiting on the permission round trip.
        val ready = state as? UpdateUiState.Ready ?: return
        if (ready.status == ReadyStatus.PermissionRequired && WelbeRiaUpdateInstaller.canInstall(appContext)) {
            state = ready.copy(status = ReadyStatus.PermissionReturned)
            permissionGrantedReturned = true
        }
    }

    fun cancel() {
        // The epoch is bumped first, so any still-running coroutine sees its token mismatch and
        // stops writing state.
        epoch++
        activeTransport?.cancel()
        activeTransport = null
        job?.cancel()
        job = null
        // Only in-progress states fall back to Idle; Ready, Latest and failure states stay
        // visible.
        if (state is UpdateUiState.Checking || state is UpdateUiState.Downloading ||
            state is UpdateUiState.Verifying
        ) state = UpdateUiState.Idle
    }

    private fun perform(
        scope: CoroutineScope,
        initial: UpdateUiState,
        action: suspend (Long) -> Unit,
    ) {
        // After cancel the epoch is new, so the token captured next identifies only this job.
        cancel()
        permissionGrantedReturned = false
        val token = epoch
        state = initial
        job = scope.launch {
            try {
                action(token)
            } catch (cancelled: CancellationException) {
                if (token == epoch) {
                    job = null
                    activeTransport?.cancel()
                    activeTransport = null
                }
                throw cancelled
            } catch (_: Exception) {
                // Other exceptions are swallowed and mapped by operation: Checking to Unavailable,
                // Downloading to DownloadFailed, and Verifying to PackageRejected.
                if (token == epoch) state = when (initial) {
                    UpdateUiState.Checking -> UpdateUiState.Unavailable
                    UpdateUiState.Downloading -> UpdateUiState.DownloadFailed
                    else -> UpdateUiState.PackageRejected
                }
            } catch (t: Throwable) {
                if (token == epoch) {
                    job = null
                    activeTransport?.cancel()
                    activeTransport = null
                }
                throw t
            } finally {
                // The shared fields are cleared only by the current job, so a finishing old job
                // cannot wipe a newer job's transport.
                if (token == epoch) {
                    job = null
                    activeTransport?.cancel()
                    activeTransport = null
                }
            }
        }
    }

    /**
     * Uses longVersionCode on API 28 and above, and the deprecated int versionCode below that.
     */
    private fun installedVersion(): Long =
        appContext.packageManager.getPackageInfo(appContext.packageName, 0).let { info ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
            else @Suppress("DEPRECATION") info.versionCode.toLong()
        }
}
