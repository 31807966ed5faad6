/*
 * Defines reusable composable lambdas for a data handling notice. Each is stored as a val on a
 * single object, so the same lambda instance is passed wherever it is used instead of a new one
 * being built at each call site. Two are button labels with a RowScope receiver, one is a title,
 * and one is the scrollable body. Every visible string goes through tr with a Russian form first
 * and an English form second. The body stacks the six ServiceDataNoticeScreenSections in a fixed
 * order, each with a heading and a paragraph.
 */
package app.welberia.client.service.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the data handling notice.
internal object ServiceDataNoticeLabels {

    /**
     * The RowScope receiver means this can only be invoked inside a Row-scoped content slot, such
     * as a button's. It has the same wording as dataHandlingTitle but stays a separate value
     * because the receiver types differ.
     */
    internal val dataHandlingButtonLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Обработка данных", "Data handling"))
    }

    /**
     * Like dataHandlingButtonLabel, this needs a RowScope receiver, so it only fits Row-scoped
     * slots.
     */
    internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(tr("Закрыть", "Close"))
    }

    /**
     * This has no receiver, so it fits slots typed as a plain composable lambda, unlike the two
     * button labels above.
     */
    internal val dataHandlingTitle: @Composable () -> Unit = {
        Text(tr("Обработка данных", "Data handling"))
    }

    /**
     * heightIn comes before verticalScroll, so the 440 dp cap bounds the visible area while the
     * content inside keeps its full height and scrolls. rememberScrollState keeps the scroll
     * position across recompositions. The test tag lets UI tests locate the column. spacedBy puts
     * 12 dp between neighbouring sections: with six sections that is five gaps, or 60 dp in total.
     */
    internal val noticeContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 440.dp)
                .verticalScroll(rememberScrollState())
                .testTag("data-notice-content"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            for (section in ServiceDataNoticeScreenSections) NoticeSection(section.title, section.body)
        }
    }
}

/**
 * The notice's sections, heading and body each through tr; the dialog and noticeContent both draw
 * them in this order.
 */
internal class ServiceDataNoticeSection(val title: String, val body: String)

internal val ServiceDataNoticeScreenSections: List<ServiceDataNoticeSection>
    @Composable get() = listOf(
        // Sections render top to bottom in list order, so reordering these entries reorders the
        // notice. Each entry passes a heading first, then the body text, and both go through
        // tr. This one covers sign-in data and what the control service stores.
        ServiceDataNoticeSection(
            tr("Аккаунт и устройства", "Account and devices"),
            tr(
                "При входе почта и пароль передаются по HTTPS управляющему сервису WelbeRia. Он хранит почту, хеш пароля, статус и срок доступа, идентификаторы устройств и их открытые ключи. Эти данные нужны для входа, выдачи VPN-доступа и ограничения числа устройств. Администраторы видят аккаунты, привязанные устройства и журнал действий управления.",
                "At sign-in, your email and password are sent over HTTPS to the WelbeRia control service. It stores your email, password hash, access status and expiry, device identifiers and public keys. These support sign-in, VPN access and device limits. Administrators can view accounts, linked devices and the administration activity log.",
            ),
        ),

        // This body distinguishes the pseudonymous code that is sent from the Android ID it is
        // computed from, which the text says is not sent.
        ServiceDataNoticeSection(
            tr("Пробный доступ и промокоды", "Trials and promotions"),
            tr(
                "При регистрации и активации промокода сервис получает псевдонимный код, вычисленный на устройстве из Android ID. Он помогает ограничить повторные бесплатные аккаунты и пробные периоды, но может быть изменён и не подтверждает подлинность устройства. Сам Android ID не отправляется.",
                "At registration and promotion redemption, the service receives a pseudonymous code computed on the device from Android ID. It helps limit repeated free accounts and trials, but can be changed and is not device attestation. The Android ID itself is not sent.",
            ),
        ),

        // This section describes what the selected VPN node processes, separately from what
        // the control service supplies.
        ServiceDataNoticeSection(
            tr("VPN-соединение", "VPN connection"),
            tr(
                "VPN-трафик идёт через выбранный VPN-узел. Узел обрабатывает сетевой IP-адрес устройства, время рукопожатия и счётчики трафика для работы соединения. Управляющий сервис выдаёт настройки и каталог серверов. VPN не скрывает IP устройства от оператора выбранного узла.",
                "VPN traffic passes through the selected VPN node. The node processes the device's network IP address, handshake time and traffic counters to operate the connection. The control service provides settings and the server catalog. A VPN does not hide the device IP address from the selected node's operator.",
            ),
        ),

        // This section covers local encryption of stored data, camera use for QR scanning
        // only, and the request identifier sent during TV pairing.
        ServiceDataNoticeSection(
            tr("Хранение и камера", "Storage and camera"),
            tr(
                "Сохранённые сессии, закрытые ключи и настройки установки защищены локальным шифрованием. Пароли входа и SSH не сохраняются приложением. Камера включается только для выбранного вами сканирования QR: изображение обрабатывается на устройстве. При привязке TV сервис получает идентификатор заявки из QR.",
                "Saved sessions, private keys and installation settings are protected with local encryption. The app does not persist sign-in or SSH passwords. The camera is used only when you choose to scan a QR code; its image is processed on the device. For TV pairing, the service receives the request identifier from the QR.",
            ),
        ),

        // This body states that the root password goes over SSH to the chosen VPS, not to the
        // control service, and only after fingerprint confirmation.
        ServiceDataNoticeSection(
            tr("Установка на VPS", "VPS installation"),
            tr(
                "Пароль root отправляется по SSH выбранному вами VPS после подтверждения отпечатка, а не управляющему сервису. Мастер устанавливает службы, настраивает маршрутизацию и правила сети. Для узла сервиса его адрес, страна, открытый ключ и настройки регистрации передаются в WelbeRia Control. Установка начинается по вашей команде.",
                "The root password is sent over SSH to your selected VPS after fingerprint confirmation, not to the control service. The wizard installs services and configures routing and network rules. For a service node, its address, country, public key and enrollment settings are sent to WelbeRia Control. Installation starts at your request.",
            ),
        ),

        // This is the last section in the column. It covers user-started updates with their
        // integrity checks, and notes that sign-out clears only this device's session.
        ServiceDataNoticeSection(
            tr("Обновления и удаление", "Updates and removal"),
            tr(
                "Проверка и скачивание обновлений запускаются вами. APK поступает с сервера WelbeRia; приложение проверяет размер, хеш, имя пакета, версию и подпись, затем открывает системный установщик Android. Выход удаляет сохранённую сессию на этом устройстве, но не аккаунт на сервере. Для удаления аккаунта и уточнения сроков хранения обратитесь к администратору, который выдал доступ.",
                "You start update checks and downloads. The APK comes from the WelbeRia server; the app checks its size, hash, package name, version and signature, then opens Android's system installer. Sign-out removes the saved session on this device, but does not delete the server account. Contact the administrator who granted access to request account deletion or clarify retention periods.",
            ),
        ),
    )
