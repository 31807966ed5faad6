/*
 * Per-row key handler for television lists, where index is this row's position in rows. Down moves
 * focus to the next row and Up to the previous one, both through focusRow. Up on the first row
 * leaves the list instead. Both keys act only on KeyDown while the list is editable and not
 * saving. Any event that matches neither branch returns false so other handlers can take it.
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

internal class RowNavigationKeyHandler(
    private val television: Boolean,
    private val editable: Boolean,
    private val index: Int,
    private val rows: List<SplitTunnelApp>,
    private val saveFocus: FocusRequester,
    private val searchFocus: FocusRequester,
    private val saving: MutableState<Boolean>,
    private val rowFocus: Map<String, FocusRequester>,
    private val keyboard: SoftwareKeyboardController?,
    private val inputMode: InputModeManager,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val rowTopInset: Int,
    private val selected: MutableState<Set<String>>,
    private val savedState: MutableState<Set<String>>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = if (
        television &&
        editable &&
        !saving.value &&
        event.type == KeyEventType.KeyDown &&
        event.key == Key.DirectionDown &&
        index < rows.lastIndex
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
            index + 1,
        )
        true
    } else if (
        television &&
        editable &&
        !saving.value &&
        event.type == KeyEventType.KeyDown &&
        event.key == Key.DirectionUp
    ) {
        if (index > 0) {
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
                index - 1,
            )
        } else {
            // Leaving the first row goes to the save button if there are unsaved changes, otherwise to search.
            if (selected.value != savedState.value) saveFocus.requestFocus() else searchFocus.requestFocus()
        }
        // Consumed in both cases, including the jump out of the first row, so no other handler
        // moves focus again.
        true
    } else {
        false
    }
}
