/*
 * Suspend job that resets a corrupt split-tunnel list in the store and reports the outcome through
 * shared Compose state, clearing the saving flag on every exit path.
 */
package app.welberia.client.service.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.welberia.client.vpn.SplitTunnelException
import app.welberia.client.vpn.SplitTunnelStore

import java.util.concurrent.CancellationException

internal class ResetSplitListJob(
    private val store: SplitTunnelStore,
    private val notice: MutableState<String?>,
    private val reload: MutableIntState,
    private val error: MutableState<String?>,
    private val saving: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            store.resetCorrupt()
            notice.value = "Повреждённый список сброшен."
            reload.intValue++
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally. Exceptions other than
            // SplitTunnelException also propagate, but only after finally has cleared saving.
            throw error
        } catch (error: SplitTunnelException) {
            this.error.value = if (error.code == "split_busy") "Отключите VPN, чтобы изменить список." else "Не удалось сбросить список. Повторите попытку."
        } finally {
            saving.value = false
        }
    }
}
