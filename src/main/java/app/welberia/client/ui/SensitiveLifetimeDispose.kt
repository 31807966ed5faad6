/*
 * Ends a Compose disposable effect: it detaches the lifecycle observer first, then runs the
 * cleanup lambda the State holds at disposal, not the one first captured.
 */
package app.welberia.client.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SensitiveLifetimeDispose(
  private val owner: LifecycleOwner,
  private val observer: LifecycleEventObserver,
  private val latest: State<() -> Unit>,
) : DisposableEffectResult {
  override fun dispose() {
    owner.lifecycle.removeObserver(observer)
    latest.value.invoke()
  }
}
