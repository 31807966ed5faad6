/*
 * Decodes a profile from UTF-8 bytes, saves it and selects it. The work stops whenever the scope
 * is cancelled or the generation no longer matches epoch. The input bytes are zeroed on every
 * path.
 */
package app.welberia.client

import app.welberia.client.model.ProfileCodec

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update

internal suspend fun ClientViewModel.importProfile(bytes: ByteArray, generation: Long, scope: CoroutineScope) {
    try {
        val profile = ProfileCodec.decode(bytes.toString(Charsets.UTF_8))
        // Checked after each step so a superseded import neither saves nor changes state.
        scope.ensureActive()
        if (generation != epoch) return
        store.saveProfile(profile)
        scope.ensureActive()
        if (generation != epoch) return
        mutable.update { it.copy(selectedId = profile.id, notice = "Профиль добавлен.", error = null) }
    } catch (error: CancellationException) {
        // A cancelled import ends quietly.
    } catch (error: Exception) {
        // Decode or save failures are reported only while this import is still current.
        if (generation == epoch) {
            report("Файл не является поддерживаемым профилем WelbeRia. Выберите файл .welberia.")
        }
    } finally {
        bytes.fill(0)
    }
}
