/*
 * Recycles the QR bitmap when the owning Compose disposable effect leaves composition.
 */
package app.welberia.client.ui

import android.graphics.Bitmap
import androidx.compose.runtime.DisposableEffectResult

class QrImageDispose(
  private val bitmap: Bitmap,
) : DisposableEffectResult {
  override fun dispose() {
    bitmap.recycle()
  }
}
