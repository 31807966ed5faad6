/*
 * Row toggle callback: checking adds the app's package name to the shared selection, unchecking
 * removes it, and both clear notice and error so old feedback goes away.
 */
package app.welberia.client.service.ui

import androidx.compose.runtime.MutableState
import app.welberia.client.vpn.SplitTunnelApp

internal class SplitTunnelToggle(
    private val app: SplitTunnelApp,
    private val selected: MutableState<Set<String>>,
    private val notice: MutableState<String?>,
    private val error: MutableState<String?>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selected.value =
            if (checked) selected.value + app.packageName else selected.value - app.packageName
        notice.value = null
        error.value = null
    }
}
