/*
 * Undoes a lifecycle observation when a Compose effect leaves: it removes the observer, then runs
 * the clear callback.
 */
package app.welberia.client.service.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class LifecycleObserverDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val latestClear: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        // Read at dispose time, so the newest callback runs.
        latestClear.value.invoke()
    }
}
