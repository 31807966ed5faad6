/*
 * A full-width button showing the current choice; it opens a drop-down of every option, marks the
 * selected one and reports the chosen index through onSelect.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shows the caller's label on the button, not options[selectedIndex], so the caller keeps the
 * label in step with the choice. A selectedIndex outside options marks no item.
 */
@Composable
internal fun ChoiceMenu(label: String, options: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // The menu starts closed. remember keeps this flag across recompositions but not across a
    // recreated activity, since it is not saveable state.
    var open by remember { mutableStateOf(false) }
    // The Box makes the button the anchor, so the drop-down opens at the button's position.
    Box {
        // The button only opens the menu. Closing is left to a dismiss or a pick.
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(label) }
        // A dismiss, such as a tap outside or back, closes the menu without calling onSelect.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // The reported value is the option's position in the list, so equal labels stay
            // distinct. An empty list opens an empty menu. Each pick closes the menu before it
            // calls onSelect.
            options.forEachIndexed { index, option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = { open = false; onSelect(index) },
                    leadingIcon = if (index == selectedIndex) ({ Icon(Icons.Outlined.Check, null) }) else null,
                )
            }
        }
    }
}
