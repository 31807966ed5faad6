/*
 * Suspend job that writes a snapshot of the selected entries to the store and, on success, records
 * it as the saved set with a notice. Any failure sets an error message. A busy store gets its own
 * message, and all other failures share fallbackError. The saving flag is cleared in every case.
 */
package app.welberia.client.service.ui

import androidx.compose.runtime.MutableState

import app.welberia.client.vpn.SplitTunnelException
import app.welberia.client.vpn.SplitTunnelStore

import java.util.concurrent.CancellationException

internal class SaveSplitListJob(
    private val store: SplitTunnelStore,
    private val snapshot: Set<String>,
    private val saved: MutableState<Set<String>>,
    private val notice: MutableState<String?>,
    private val error: MutableState<String?>,
    private val saving: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val fallbackError = "Не удалось сохранить список. Проверьте хранилище и повторите попытку."
        try {
            store.save(snapshot)
            // Set only after save returns, so a failed write leaves the previous saved set
            // unchanged.
            saved.value = snapshot
            notice.value = "Список сохранён."
        } catch (error: CancellationException) {
            throw error
        } catch (error: SplitTunnelException) {
            if (error.code == "split_busy") this.error.value = "Отключите VPN, чтобы изменить список, и повторите сохранение."
            else this.error.value = fallbackError
        } catch (error: Exception) {
            this.error.value = fallbackError
        } finally {
            saving.value = false
        }
    }
}
