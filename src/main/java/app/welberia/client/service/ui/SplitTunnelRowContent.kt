/*
 * Draws one app row of the split-tunnel list as a checkbox line. The row reads its checked state
 * from the shared selected set and changes that set through SplitTunnelToggle, and the row is
 * disabled while saving is true. On television, each row gets a FocusRequester from rowFocus and
 * tracks its own focus to draw a highlight. It also passes key events to RowNavigationKeyHandler
 * along with the list, scroll and focus state that handler takes.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.welberia.client.vpn.SplitTunnelApp
import androidx.compose.ui.input.InputModeManager
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the list-wide state once, so one instance can draw any row; items is read per index and
 * installed per package name.
 */
class SplitTunnelRowContent(
    private val items: List<Any?>,
    private val television: Boolean,
    private val rowFocus: Map<String, FocusRequester>,
    private val editable: Boolean,
    private val rows: List<SplitTunnelApp>,
    private val keyboard: SoftwareKeyboardController?,
    private val inputMode: InputModeManager,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val rowTopInset: Int,
    private val selected: MutableState<Set<String>>,
    private val saveFocus: FocusRequester,
    private val searchFocus: FocusRequester,
    private val saving: MutableState<Boolean>,
    private val saved: MutableState<Set<String>>,
    private val notice: MutableState<String?>,
    private val error: MutableState<String?>,
    private val installed: Map<String, SplitTunnelApp>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Every entry in items must be a SplitTunnelApp, or the cast throws.
        val app = items[index] as SplitTunnelApp
        val checked = app.packageName in selected.value
        // Keyed by package name, so a row slot reused for another app starts unfocused.
        val focused = remember(app.packageName) { mutableStateOf(false) }
        val base = Modifier
            .fillMaxWidth()
            .heightIn(min = if (television) 64.dp else 52.dp)
        // getValue throws when the package has no requester, so on television rowFocus must hold
        // every listed package; other devices get no focus requester.
        val focusable = if (television) {
            base.focusRequester(rowFocus.getValue(app.packageName))
        } else {
            base
        }
        val focusAware = focusable.onFocusChanged(
            remember(focused) { FocusChangeHandler(focused) },
        )
        // The handler is rebuilt only when one of these keys changes; saveFocus, searchFocus,
        // saving, selected and saved come from whichever build last ran.
        val keyAware = focusAware.onPreviewKeyEvent(
            remember(
                television,
                editable,
                index,
                rows,
                rowFocus,
                keyboard,
                inputMode,
                coroutineScope,
                listState,
                rowTopInset,
            ) {
                RowNavigationKeyHandler(
                    television = television,
                    editable = editable,
                    index = index,
                    rows = rows,
                    saveFocus = saveFocus,
                    searchFocus = searchFocus,
                    saving = saving,
                    rowFocus = rowFocus,
                    keyboard = keyboard,
                    inputMode = inputMode,
                    scope = coroutineScope,
                    listState = listState,
                    rowTopInset = rowTopInset,
                    selected = selected,
                    savedState = saved,
                )
            },
        )
        // The focus highlight is drawn only on television and only while this row holds focus;
        // elsewhere the empty Modifier adds nothing.
        val tvFocusVisual = if (television && focused.value) {
            Modifier
                .border(
                    2.dp,
                    MaterialTheme.colorScheme.primary,
                    MaterialTheme.shapes.small,
                )
                .background(
                    MaterialTheme.colorScheme.surfaceVariant,
                    MaterialTheme.shapes.small,
                )
        } else {
            Modifier
        }
        Row(
            modifier = keyAware
                .then(tvFocusVisual)
                .toggleable(
                    value = checked,
                    enabled = editable && !saving.value,
                    role = Role.Checkbox,
                    onValueChange = remember(app) { SplitTunnelToggle(app, selected, notice, error) },
                )
                .testTag("split-row-${app.packageName}")
                .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = null,
                enabled = editable && !saving.value,
            )
            Spacer(Modifier.width(8.dp))
            // The weight gives the label column all the width left after the checkbox and spacer.
            Column(Modifier.weight(1f)) {
                Text(app.label, style = MaterialTheme.typography.bodyLarge)
                // Apps missing from installed get a second, muted line showing their package name.
                if (app.packageName !in installed) {
                    Text(
                        "Недоступно · ${app.packageName}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}
