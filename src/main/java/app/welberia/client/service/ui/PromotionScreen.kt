/*
 * Renders the promotions screen: a back action, a statistics refresh, and, for administrators, a
 * form to create promotion codes and a list of existing campaigns with per-code statistics and
 * deactivation. All data comes in through ServiceUiState, and every change goes out as a
 * ServiceAction through onAction, so the screen never mutates campaigns itself. The form's draft
 * values are local saveable state keyed on the account id, so switching accounts starts with a
 * fresh draft. Errors and notices from the state surface as a snackbar. Deactivation goes through
 * a confirmation dialog whose target code is held in local state.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.welberia.client.service.ServiceAction
import app.welberia.client.service.ServiceUiState

import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Currency
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PromotionScreen(state: ServiceUiState, television: Boolean, onAction: (ServiceAction) -> Unit, @Suppress("UNUSED_PARAMETER") onDataNotice: () -> Unit) {
    val account = state.account
    // Managing needs both the session-level administrator flag and an admin account; a null
    // account yields false, so the form and campaign list stay hidden.
    val canManage = state.administrator && account?.admin == true
    val accountKey = account?.id
    // The first locale of the current configuration is used for source names, dates and currency
    // formatting.
    val locale = LocalConfiguration.current.locales[0]
    // Keying rememberSaveable on accountKey discards the draft when the account changes, and the
    // draft also survives configuration changes.
    var createOpen by rememberSaveable(accountKey) { mutableStateOf(false) }
    var code by rememberSaveable(accountKey) { mutableStateOf("") }
    var source by rememberSaveable(accountKey) { mutableStateOf("youtube") }
    var label by rememberSaveable(accountKey) { mutableStateOf("") }
    var kind by rememberSaveable(accountKey) { mutableStateOf("trial") }
    var percent by rememberSaveable(accountKey) { mutableStateOf("10") }
    var maxUses by rememberSaveable(accountKey) { mutableStateOf("") }
    var expiryDays by rememberSaveable(accountKey) { mutableIntStateOf(0) }
    // The pending deactivation target uses plain remember, so an open confirmation dialog is not
    // restored after recreation.
    var pendingDeactivation by remember(accountKey) { mutableStateOf<String?>(null) }
    val snackbarHost = remember(accountKey) { SnackbarHostState() }
    // An error takes precedence over a notice when both are present.
    val feedback = (state.promotionsError ?: state.promotionsNotice)?.let { messageFor(it) }
    // The effect restarts only when the message text changes, cancelling any snackbar still in
    // progress; the same message arriving twice in a row is not shown again because the key is
    // unchanged.
    LaunchedEffect(feedback) { feedback?.let { snackbarHost.showSnackbar(it, duration = SnackbarDuration.Long) } }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // The Box centres this column, and widthIn caps it at 720dp on wide screens; television
        // gets larger side padding.
        Column(modifier = Modifier.widthIn(max = 720.dp).fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = if (television) 48.dp else 20.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            TextButton(onClick = { onAction(ServiceAction.ClosePromotions) }, modifier = Modifier.heightIn(min = 48.dp).testTag("promotions-back")) { Text("←  " + tr("Назад", "Back")) }
            Text(tr("Промокоды", "Promotions"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
            if (state.promotionsBusy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            OutlinedButton(onClick = { onAction(ServiceAction.RefreshPromotions) }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("promotions-refresh"), enabled = !state.promotionsBusy) { Text(tr("Обновить статистику", "Refresh statistics")) }
            if (canManage) {
                OutlinedButton(onClick = { createOpen = !createOpen }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("promotion-create-toggle")) { Text(if (createOpen) tr("Закрыть создание", "Close creation") else tr("Создать промокод", "Create promotion")) }
                if (createOpen) {
                    // Capping input at 32 characters matches the upper bound of the code pattern
                    // checked before creation.
                    OutlinedTextField(value = code, onValueChange = { code = it.take(32) }, label = { Text(tr("Код", "Code")) }, singleLine = true, modifier = Modifier.fillMaxWidth().testTag("promotion-new-code"))
                    OutlinedTextField(value = label, onValueChange = { label = it.take(120) }, label = { Text(tr("Подпись кампании", "Campaign label")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Text(tr("Источник", "Source"))
                    // Sources are laid out two per row with equal weights, so "other" alone fills
                    // its row.
                    listOf(listOf("youtube", "tiktok"), listOf("telegram", "blogger"), listOf("other")).forEach { row -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { row.forEach { value -> FilterChip(selected = source == value, onClick = { source = value }, label = { Text(sourceName(value, locale)) }, modifier = Modifier.weight(1f)) } } }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { FilterChip(selected = kind == "trial", onClick = { kind = "trial" }, label = { Text(tr("Пробный доступ", "Trial")) }); FilterChip(selected = kind == "discount", onClick = { kind = "discount" }, label = { Text(tr("Скидка", "Discount")) }) }
                    // Only digits and at most two of them are kept, so the text is always 0 to 99
                    // or empty; creation still requires 1..99, for example "05" becomes 5 and is
                    // accepted, while "0" or "" is rejected.
                    if (kind == "discount") OutlinedTextField(value = percent, onValueChange = { percent = it.filter(Char::isDigit).take(2) }, label = { Text(tr("Скидка, %", "Discount, %")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // Seven digits allow up to 9,999,999, but creation only accepts values up to
                    // 1,000,000, so "1000001" leaves the button disabled; an empty field becomes
                    // 0, the unlimited case.
                    OutlinedTextField(value = maxUses, onValueChange = { maxUses = it.filter(Char::isDigit).take(7) }, label = { Text(tr("Лимит использований: пусто = бессрочно", "Use limit: empty = unlimited")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Text(tr("Срок действия", "Duration"))
                    listOf(listOf(0, 7), listOf(30, 90)).forEach { row -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { row.forEach { days -> FilterChip(selected = expiryDays == days, onClick = { expiryDays = days }, label = { Text(when (days) { 0 -> tr("Без срока", "No expiry"); 7 -> tr("7 дней", "7 days"); 30 -> tr("30 дней", "30 days"); else -> tr("90 дней", "90 days") }) }, modifier = Modifier.weight(1f).testTag("promotion-expiry-$days")) } } }
                    // -1 marks an unparsable number so that validation below rejects it
                    val discount = if (kind == "trial") 0 else percent.toIntOrNull() ?: -1
                    val usesValue = if (maxUses.isEmpty()) 0 else maxUses.toIntOrNull() ?: -1
                    // The code must be 3 to 32 ASCII letters, digits or hyphens, so it cannot
                    // contain spaces, and the discount is checked only for the discount kind.
                    val canCreate = !state.promotionsBusy && code.matches(Regex("[A-Za-z0-9-]{3,32}")) && (kind == "trial" || discount in 1..99) && usesValue in 0..1_000_000
                    // Expiry is computed at click time as now plus days × 86,400 seconds (7 days
                    // gives 604,800 seconds) and sent as an ISO-8601 instant string; "no expiry"
                    // (0) sends null. The label is trimmed, but the code is sent unchanged.
                    Button(onClick = { onAction(ServiceAction.CreatePromotion(code, source, label.trim(), kind, discount, usesValue, expiryDays.takeIf { it != 0 }?.let { Instant.now().plusSeconds(it * 86_400L).toString() })) }, enabled = canCreate, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("promotion-create")) { Text(tr("Создать промокод", "Create promotion")) }
                }
                Text(tr("Кампании", "Campaigns"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // The empty message is suppressed while loading or after an error, so it only
                // claims "no campaigns" after a successful empty result.
                if (state.campaigns.isEmpty() && !state.promotionsBusy && state.promotionsError == null) Text(tr("Кампаний пока нет.", "No campaigns yet."))
                // Statistics are matched to a campaign by code; the first match is used, and a
                // campaign without one simply omits the statistics line. The deactivate button
                // only records the code, which opens the confirmation dialog below instead of
                // acting at once.
                state.campaigns.forEach { campaign -> val stats = state.promotionStats.firstOrNull { it.code == campaign.code }; HorizontalDivider(); Text("${campaign.code} · ${sourceName(campaign.source, locale)}", style = MaterialTheme.typography.titleMedium); if (campaign.label.isNotBlank()) Text(campaign.label); Text(if (campaign.kind == "trial") tr("Пробный доступ", "Trial") else tr("Скидка ${campaign.percent}%", "${campaign.percent}% discount")); Text(if (campaign.active) tr("Активен · использований: ${campaign.uses}", "Active · uses: ${campaign.uses}") else tr("Отключён · использований: ${campaign.uses}", "Inactive · uses: ${campaign.uses}")); if (stats != null) Text(tr("Активации: ${stats.activations} · оплаченные заказы: ${stats.paidOrders} · сумма: ${rubles(stats.paidMinor, locale)}", "Activations: ${stats.activations} · paid orders: ${stats.paidOrders} · total: ${rubles(stats.paidMinor, locale)}"), style = MaterialTheme.typography.bodySmall); if (campaign.active) OutlinedButton(onClick = { pendingDeactivation = campaign.code }, modifier = Modifier.heightIn(min = 48.dp).testTag("promotion-deactivate-${campaign.code}"), enabled = !state.promotionsBusy) { Text(tr("Отключить", "Deactivate")) } }
            }
            // This block is shown to every user, not just managers; any kind other than "trial" is
            // labelled as a discount without a percentage, and the expiry line appears only when
            // expiresAt is set.
            state.promotion?.let { promotion -> Text(when (promotion.kind) { "trial" -> tr("Пробный доступ: 5 дней, 1 устройство", "Trial access: 5 days, 1 device"); else -> tr("Скидка", "Discount") }, style = MaterialTheme.typography.titleMedium); promotion.expiresAt?.let { Text(tr("Действует до: ${promoDate(it, locale)}", "Expires: ${promoDate(it, locale)}"), style = MaterialTheme.typography.bodySmall) } }
            Text(tr("Пробный код вводится при регистрации. Код скидки вводится при оформлении подписки на сайте.", "Enter a trial code during registration. Enter a discount code on the website subscription order."), style = MaterialTheme.typography.bodySmall)
        }
        // The host is composed only while a snackbar is active; the polite live region lets
        // accessibility services announce the message without interrupting.
        if (snackbarHost.currentSnackbarData != null) SnackbarHost(hostState = snackbarHost, modifier = Modifier.align(Alignment.BottomCenter).padding(16.dp).testTag("promotion-feedback").semantics { liveRegion = LiveRegionMode.Polite })
    }
    // Confirming clears the target before dispatching, so the dialog closes immediately; the
    // confirm button is disabled while a promotions request is busy.
    pendingDeactivation?.let { value ->
        AlertDialog(onDismissRequest = { pendingDeactivation = null }, confirmButton = { TextButton(onClick = { pendingDeactivation = null; onAction(ServiceAction.DeactivatePromotion(value)) }, enabled = !state.promotionsBusy) { Text(tr("Отключить", "Deactivate")) } }, dismissButton = { TextButton(onClick = { pendingDeactivation = null }) { Text(tr("Отмена", "Cancel")) } }, title = { Text(tr("Отключить $value?", "Deactivate $value?")) }, text = { Text(tr("Новые регистрации с этим кодом будут отклонены сервером.", "The server will reject new registrations using this code.")) })
    }
}

/**
 * Platform brand names stay unlocalized, only the generic sources get Russian text, and an unknown
 * source is shown as its raw value.
 */
private fun sourceName(source: String, locale: Locale) = when (source) {
    "telegram" -> "Telegram"; "youtube" -> "YouTube"; "tiktok" -> "TikTok"
    "blogger" -> if (locale.language == "ru") "Блогер" else "Blogger"; "other" -> if (locale.language == "ru") "Другая площадка" else "Other platform"; else -> source
}

/**
 * Dates are formatted as a medium date with a short time, in the device's default time zone and
 * the given locale.
 */
private fun promoDate(value: Instant, locale: Locale): String = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(locale).withZone(ZoneId.systemDefault()).format(value)
/**
 * The amount arrives in minor units and is scaled by two decimal places, so 12345 becomes 123.45,
 * then formatted as RUB in the locale's currency style with exactly two fraction digits.
 */
private fun rubles(minor: Long, locale: Locale): String = NumberFormat.getCurrencyInstance(locale).apply { currency = Currency.getInstance("RUB"); minimumFractionDigits = 2; maximumFractionDigits = 2 }.format(BigDecimal.valueOf(minor, 2))
