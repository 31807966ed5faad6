/*
 * Key handler for a television list that moves focus to the first row through focusRow when Down
 * is pressed. It acts only when the list has at least one row, is editable and is not saving, and
 * then consumes the event. Every other event returns false, so it reaches other handlers.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

import app.welberia.client.vpn.SplitTunnelApp

import kotlinx.coroutines.CoroutineScope

internal class RowDownKeyHandler(
    private val television: Boolean,
    private val rows: List<SplitTunnelApp>,
    private val editable: Boolean,
    private val rowFocus: Map<String, FocusRequester>,
    private val keyboard: SoftwareKeyboardController?,
    private val inputMode: InputModeManager,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val listState: LazyListState,
    private val rowTopInset: Int,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = if (
        television &&
        rows.isNotEmpty() &&
        editable &&
        !saving.value &&
        event.key == Key.DirectionDown &&
        event.type == KeyEventType.KeyDown
    ) {
        focusRow(
            television,
            rows,
            editable,
            rowFocus,
            keyboard,
            inputMode,
            scope,
            saving,
            listState,
            rowTopInset,
            0,
        )
        true
    } else {
        false
    }
}
