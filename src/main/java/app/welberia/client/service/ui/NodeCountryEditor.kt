/*
 * Shows a dialog for choosing a node's country. It reads the current country, busy flag and error
 * code from ServiceUiState and reports save, cancel and retry as ServiceAction values through
 * onAction. The search query and the chosen ISO code live in local Compose state: the query is
 * cleared when the node id changes, and the choice is cleared when new metadata arrives. The
 * search field and result list appear only once metadata has loaded. On television the dialog
 * moves focus itself: to the search field when it opens, then to the first result after Done.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import app.welberia.client.service.ServiceAction
import app.welberia.client.service.ServiceUiState

import java.util.Locale

import kotlinx.coroutines.launch

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun NodeCountryEditor(state: ServiceUiState, television: Boolean, onAction: (ServiceAction) -> Unit) {
    val metadata = state.countryMetadata
    val searchFocus = remember { FocusRequester() }
    val resultFocus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val inputModeManager = LocalInputModeManager.current
    val scope = rememberCoroutineScope()
    // Runs again whenever the metadata object or the television flag changes, so on television
    // focus returns to the search field after each reload. While metadata is null the field is not
    // composed, so it does nothing then.
    LaunchedEffect(metadata, television) { if (metadata != null && television) searchFocus.requestFocus() }
    var query by remember(state.countryNodeId) { mutableStateOf("") }
    // Clearing the choice on every metadata change keeps Save disabled until the user picks again
    // against the fresh data.
    var selected by remember(metadata) { mutableStateOf<String?>(null) }
    // Built once while this composable stays in composition. Each Triple holds an ISO code, its
    // Russian display name and its English display name, sorted by code.
    val countries = remember {
        Locale.getISOCountries().sorted().map { code ->
            Triple(code, Locale("", code).getDisplayCountry(Locale("ru")), Locale("", code).getDisplayCountry(Locale.ENGLISH))
        }
    }
    // Matches a case-insensitive substring against the code or either name. An empty query matches
    // every country, because contains("") is true, and the result is capped at 100 entries. For
    // example, "de" matches DE by code and Sweden by its English name.
    val filtered = remember(query) {
        countries.filter { (code, ru, en) -> code.contains(query, true) || ru.contains(query, true) || en.contains(query, true) }.take(100)
    }
    // imePadding keeps the dialog above the on-screen keyboard while the search field is being
    // typed in.
    AlertDialog(
        modifier = Modifier.imePadding(),
        onDismissRequest = { onAction(ServiceAction.CloseNodeCountry) },
        confirmButton = {
            TextButton(
                onClick = { selected?.let { code -> onAction(ServiceAction.SaveNodeCountry(code)) } },
                enabled = selected != null && !state.countryBusy,
                modifier = Modifier.heightIn(min = 48.dp).testTag("country-save"),
            ) { Text(tr("Сохранить", "Save")) }
        },
        dismissButton = {
            TextButton(
                onClick = { onAction(ServiceAction.CloseNodeCountry) },
                modifier = Modifier.heightIn(min = 48.dp).testTag("country-cancel"),
            ) { Text(tr("Отмена", "Cancel")) }
        },
        title = { Text(tr("Страна узла", "Node country")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (state.countryBusy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                // Maps known error codes to a message in both languages. Any other code, including
                // a load failure, falls back to the generic retry text.
                state.countryError?.let { code ->
                    val text = when (code) {
                        "country_operation_unknown" -> tr("Ответ не получен. Повторите сохранение с тем же выбором.", "No response was received. Retry saving the same selection.")
                        "country_saved_refresh_failed" -> tr("Страна сохранена, но каталог не обновлён. Повторите обновление.", "Country saved, but the catalog could not be refreshed. Retry the refresh.")
                        "unsupported", "not_found" -> tr("Сервис ещё не поддерживает изменение страны. Требуется обновление сервиса.", "The service does not support country changes yet. A service update is required.")
                        "country_conflict" -> tr("Данные изменились. Проверьте текущую страну и выберите заново.", "The data changed. Review the current country and select again.")
                        else -> tr("Не удалось загрузить страну. Повторите попытку.", "Could not load the country. Retry.")
                    }
                    Text(text, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("country-error"))
                    // A retry button appears only when nothing has loaded and no request is
                    // running. Once metadata exists, errors show above the editor without a reload
                    // button.
                    if (metadata == null && !state.countryBusy) {
                        TextButton(onClick = { onAction(ServiceAction.ReloadNodeCountry) }, modifier = Modifier.heightIn(min = 48.dp)) {
                            Text(tr("Повторить загрузку", "Retry loading"))
                        }
                    }
                }
                if (metadata != null) {
                    Text(tr("Текущая страна: ${metadata.country.userCountryLabel()}", "Current country: ${metadata.country.userCountryLabel()}"))
                    // The Done action hides the keyboard and clears focus. On television it then
                    // moves focus to the first result, but only if the filter left something to
                    // focus.
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth().focusRequester(searchFocus).testTag("country-search"),
                        label = { Text(tr("Поиск страны", "Search country")) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = {
                            keyboard?.hide()
                            focusManager.clearFocus()
                            if (television && filtered.isNotEmpty()) scope.launch {
                                // Switches to keyboard input mode so the focus request works as it
                                // would for D-pad navigation. requestFocus throws if resultFocus
                                // is not yet attached to a laid-out row, which is why it is
                                // wrapped in runCatching after the frame waits.
                                inputModeManager.requestInputMode(InputMode.Keyboard)
                                // Wait two frames so the result list is laid out before moving focus to it.
                                withFrameNanos { }; withFrameNanos { }; runCatching { resultFocus.requestFocus() }
                            }
                        }),
                        singleLine = true,
                    )
                    // weight with fill = false lets the list shrink to its content inside the
                    // dialog column. The height is capped at 280dp on television and 240dp
                    // elsewhere.
                    LazyColumn(modifier = Modifier.weight(1f, fill = false).fillMaxWidth().heightIn(max = if (television) 280.dp else 240.dp)) {
                        // Rows are keyed by ISO code so they keep their identity as the filter
                        // changes. Only the first filtered row attaches resultFocus, so the
                        // requester is bound to a single node.
                        items(filtered, key = { it.first }) { (code, ru, en) ->
                            Row(
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).let { modifier ->
                                    if (code == filtered.firstOrNull()?.first) modifier.focusRequester(resultFocus) else modifier
                                }.clickable(enabled = !state.countryBusy && state.countryError != "country_operation_unknown") { selected = code }.testTag("country-option-$code"),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // tr picks the Russian or the English display name, the same way
                                // it picks the dialog's other strings.
                                Text(tr(ru, en), modifier = Modifier.weight(1f).padding(vertical = 12.dp))
                                // Choosing is blocked while busy and after
                                // country_operation_unknown. In that case the message asks the
                                // user to retry with the same selection, so the current choice
                                // must not change.
                                RadioButton(selected = selected == code, onClick = { selected = code }, enabled = !state.countryBusy && state.countryError != "country_operation_unknown")
                            }
                        }
                    }
                }
            }
        },
    )
}
