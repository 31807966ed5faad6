/*
 * Moves television focus to the split-tunnel row at index: it hides the soft keyboard, switches to
 * keyboard input mode, scrolls the row rowTopInset pixels below the top of the list and requests
 * the row's focus two frames later. It does nothing off television, for an index outside rows,
 * while editing is blocked or during a save.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.InputModeManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import app.welberia.client.vpn.SplitTunnelApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@OptIn(ExperimentalComposeUiApi::class)
internal fun focusRow(
    television: Boolean,
    rows: List<SplitTunnelApp>,
    editable: Boolean,
    rowFocus: Map<String, FocusRequester>,
    keyboard: SoftwareKeyboardController?,
    inputMode: InputModeManager,
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    listState: LazyListState,
    rowTopInset: Int,
    index: Int,
) {
    if (!television || index !in rows.indices || !editable || saving.value) return
    val target = rowFocus.getValue(rows[index].packageName)
    keyboard?.hide()
    inputMode.requestInputMode(InputMode.Keyboard)
    scope.launch {
        // The list header and the sticky header precede the first row.
        listState.scrollToItem(index + 2, -rowTopInset)
        withFrameNanos { }
        withFrameNanos { }
        target.requestFocus()
    }
}
