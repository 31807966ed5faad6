/*
 * Text helpers shared by the service screens: tr picks the Russian or the English form by the
 * first locale of the current configuration, textFor names a few common words by key, messageFor turns
 * an error or notice code into a sentence, and userCountryLabel names a country code.
 */
package app.welberia.client.service.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration
import java.util.Locale

// Russian for a Russian first locale, English for every other.
@Composable
fun tr(ru: String, en: String): String =
    if (LocalConfiguration.current.locales[0].language == "ru") ru else en

/**
 * Only "back" and "cancel" have their own words here; every other key goes on to messageFor. For
 * example, textFor("busy") returns the sentence about waiting for the current action. A key that
 * neither function knows gets messageFor's generic "Something went wrong. Retry." text, never the
 * key itself. As with every tr call, the Russian or English form follows the first locale of the
 * current configuration. A new common word needs its own branch here, and an error or notice code
 * needs one in messageFor.
 */
@Composable
internal fun textFor(key: String): String = when (key) {
    "back" -> tr("Назад", "Back")
    "cancel" -> tr("Отмена", "Cancel")
    else -> messageFor(key)
}

// Codes of the service, its stores and the coordinator; an unknown code gets the generic text.
@Composable
internal fun messageFor(code: String): String = when (code) {
    "approved" -> tr("Доступ одобрен.", "Access approved.")
    "node_status_changed" -> tr("Статус сервера изменён.", "Server status changed.")
    "promotion_redeemed" -> tr("Промокод активирован.", "Promotion code redeemed.")
    "promotion_changed" -> tr("Промокоды обновлены.", "Promotions updated.")
    "promotion_change_refresh_failed" -> tr("Изменение сохранено, но список не обновлён. Обновите статистику.", "The change was saved, but the list was not refreshed. Refresh statistics.")
    "invalid_credentials" -> tr("Неверная почта или пароль.", "Incorrect email or password.")
    "unauthorized", "login_session_expired", "promotion_session_expired" -> tr("Сессия истекла. Войдите снова.", "The session expired. Sign in again.")
    "forbidden", "admin_required" -> tr("Недостаточно прав для этого действия.", "You are not allowed to do this.")
    "access_revoked", "lease_expired" -> tr("VPN-доступ отозван или истёк. Обновите статус аккаунта.", "VPN access was revoked or expired. Refresh the account status.")
    "network_error", "network_timeout" -> tr("Нет ответа сервиса. Проверьте сеть и повторите попытку.", "The service is not responding. Check your connection and retry.")
    "tls_error", "certificate_time_invalid" -> tr("Не удалось установить защищённое соединение. Проверьте дату и время устройства.", "A secure connection could not be made. Check the device date and time.")
    "rate_limited" -> tr("Слишком много попыток. Подождите и повторите.", "Too many attempts. Wait and try again.")
    "busy" -> tr("Дождитесь завершения текущего действия.", "Wait for the current action to finish.")
    "trial_invalid", "trial_wrong_kind" -> tr("Пробный промокод недействителен.", "The trial code is not valid.")
    "trial_requires_registration" -> tr("Пробный промокод вводится при регистрации.", "A trial code is entered during registration.")
    "trial_already_used" -> tr("Пробный доступ уже использован.", "The trial has already been used.")
    "promotion_invalid", "promotion_unavailable" -> tr("Промокод недействителен или больше недоступен.", "The promotion code is not valid or no longer available.")
    "promotion_conflict" -> tr("Промокод уже существует или изменился.", "The promotion code already exists or has changed.")
    "discount_requires_checkout" -> tr("Код скидки вводится при оформлении подписки на сайте.", "Enter a discount code on the website subscription order.")
    "vlook_inactive" -> tr("Активность в VLook за 72 часа не подтверждена.", "No VLook activity in the last 72 hours was confirmed.")
    "vlook_not_linked" -> tr("Аккаунт VLook не привязан.", "No VLook account is linked.")
    "device_limit_reached" -> tr("Все места заняты. Освободите место в разделе «Мои устройства».", "All slots are occupied. Free a slot in My devices.")
    "replacement_cooldown" -> tr("Замена устройства временно недоступна. Попробуйте позже.", "Device replacement is temporarily unavailable. Try later.")
    "device_claim_unavailable", "device_claim_conflict", "device_binding_conflict" -> tr("Не удалось подтвердить это устройство. Повторите попытку.", "This device could not be confirmed. Retry.")
    "vpn_permission_denied" -> tr("Разрешение на VPN не выдано.", "VPN permission was not granted.")
    "node_unavailable", "node_confirmation_timeout", "profile_binding_mismatch" -> tr("Сервер сейчас недоступен. Выберите другой или повторите позже.", "The server is unavailable now. Choose another or try later.")
    "conflict", "management_operation_unknown", "node_operation_unknown" -> tr("Данные изменились или ответ не получен. Обновите данные и повторите.", "The data changed or no response was received. Refresh and retry.")
    "storage_unavailable", "storage_corrupt" -> tr("Не удалось прочитать защищённое хранилище на устройстве.", "The protected storage on this device could not be read.")
    "host_key_changed", "host_trust_required" -> tr("Отпечаток ключа сервера изменился. Проверьте адрес и подтвердите отпечаток заново.", "The server key fingerprint changed. Check the address and confirm the fingerprint again.")
    "unsupported", "service_unsupported", "not_found", "registration_requires_update" -> tr("Сервис ещё не поддерживает это действие. Требуется обновление.", "The service does not support this yet. An update is required.")
    // The managed node wizard's SSH setup codes, worded as the self-host face's setup (ClientViewModel.errorLabel).
    "authentication_failed" -> tr("Сервер не принял пароль. Проверьте данные SSH.", "The server did not accept the password. Check the SSH details.")
    "connection_failed", "socket_protection_failed" -> tr("Не удалось подключиться по SSH. Проверьте сеть, адрес и порт.", "Could not connect over SSH. Check the network, address and port.")
    "unsupported_server" -> tr("Нужен сервер Ubuntu 24.04 x86_64 с доступом root.", "An Ubuntu 24.04 x86_64 server with root access is needed.")
    "bootstrap_install_failed", "bootstrap_update_failed", "bootstrap_host_unsupported", "bootstrap_manager_missing", "bootstrap_timeout", "bootstrap_verification_failed" ->
        tr("Не удалось подготовить сервер. Проверьте доступ к пакетам Ubuntu.", "The server could not be prepared. Check access to Ubuntu packages.")
    "package_invalid", "install_failed" -> tr("Установка WelbeRia не завершена. Повторите попытку.", "The WelbeRia installation did not finish. Retry.")
    "invalid_input" -> tr("Проверьте IPv4-адрес, порт SSH и пользователя root.", "Check the IPv4 address, SSH port and root user.")
    "cancelled" -> tr("Операция отменена.", "The operation was cancelled.")
    "discovery_failed", "dependency_failed", "operation_failed" -> tr("Операция не завершена. Проверьте сервер и повторите попытку.", "The operation did not finish. Check the server and retry.")
    else -> tr("Что-то пошло не так. Повторите попытку.", "Something went wrong. Retry.")
}

// The country's name in the language tr picks; an unknown code is shown as it is.
@Composable
internal fun String.userCountryLabel(): String =
    tr(Locale("", this).getDisplayCountry(Locale("ru")), Locale("", this).getDisplayCountry(Locale.ENGLISH))
