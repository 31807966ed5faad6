/*
 * Holds ready-made composable lambdas that each render one fixed Russian label, prompt, notice or
 * icon. Each value is created once when the object is initialised, so every caller that passes it
 * as a slot gets the same instance. Lambdas with a RowScope receiver fit Material 3 button content
 * slots. The plain ones fit title, text, label, placeholder, supporting-text and icon slots. None
 * takes arguments or reads state, so their output never changes between recompositions.
 */
package app.welberia.client.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared composable lambda instances used by WelbeRiaApp, so recomposition
 * reuses the same lambdas instead of allocating new ones.
 */
internal object WelbeRiaAppLabels {
    /**
     * Confirms that a key matches. The RowScope receiver means it is built to be a button's
     * content.
     */
    internal val keyMatchesLabel: @Composable RowScope.() -> Unit = {
        Text("Ключ совпадает")
    }

    internal val cancelSensitiveLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * Has no receiver, so it can fill any plain composable slot, such as a dialog title.
     */
    internal val serverSshKeyLabel: @Composable () -> Unit = {
        Text("Ключ сервера SSH")
    }

    internal val addLabel: @Composable RowScope.() -> Unit = {
        Text("Добавить")
    }

    internal val rejectPairingLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    /**
     * Asks whether to add a profile to the TV.
     */
    internal val addProfileToTvQuestion: @Composable () -> Unit = {
        Text("Добавить профиль на TV?")
    }

    internal val deleteLabel: @Composable RowScope.() -> Unit = {
        Text("Удалить")
    }

    internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val deleteProfileQuestion: @Composable () -> Unit = {
        Text("Удалить профиль?")
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Закрыть")
    }

    /**
     * Only delegates to Wordmark, so any change to that composable shows up wherever this slot is
     * used.
     */
    internal val wordmark: @Composable () -> Unit = {
        Wordmark()
    }

    /**
     * The doubled newline escapes leave blank lines, which split the version line, the
     * description, the compatibility caveat and the licence notice into separate paragraphs.
     */
    internal val versionText: @Composable () -> Unit = {
        Text(
            "Версия 0.3.13-preview\n" +
                "\n" +
                "WelbeRia — защищённое подключение к вашим VPN-серверам с шифрованием и обфускацией трафика.\n" +
                "\n" +
                "Совместимость проверяется с сервером WelbeRia. Устойчивость к блокировкам и работа на физических TV ещё требуют проверки.\n" +
                "\n" +
                "Уведомления об авторских правах и лицензии сторонних компонентов включены в приложение.",
        )
    }

    /**
     * The Russian description is passed as contentDescription, which accessibility services read
     * aloud. backToServiceIcon uses the same arrow image, and only its description differs.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.ArrowBack, "Назад")
    }

    internal val backToServiceIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.ArrowBack, "К управлению сервисом")
    }

    internal val importProfileLabel: @Composable RowScope.() -> Unit = {
        Text("Импортировать профиль")
    }

    /**
     * The outlined delete image with a description saying it deletes the profile.
     */
    internal val deleteProfileIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.DeleteOutline, "Удалить профиль")
    }

    internal val vpsManagementLabel: @Composable RowScope.() -> Unit = {
        Text("Управление VPS")
    }

    internal val serverIpv4Label: @Composable () -> Unit = {
        Text("IPv4-адрес сервера")
    }

    internal val serverIpExample: @Composable () -> Unit = {
        Text("Например, 203.0.113.10")
    }

    internal val sshPortLabel: @Composable () -> Unit = {
        Text("Порт SSH")
    }

    internal val sshPortDefault: @Composable () -> Unit = {
        Text("Обычно 22")
    }

    internal val sshPasswordLabel: @Composable () -> Unit = {
        Text("Пароль SSH")
    }

    internal val rootPasswordPrompt: @Composable () -> Unit = {
        Text("Введите пароль root")
    }

    /**
     * Tells the user that the SSH password is used for this installation and is not stored.
     * passwordOneTimeText says the password serves only the current operation.
     */
    internal val passwordNotSavedText: @Composable () -> Unit = {
        Text("Пароль используется для этой установки и не сохраняется.")
    }

    internal val manageSshPasswordLabel: @Composable () -> Unit = {
        Text("Пароль SSH")
    }

    internal val passwordOneTimeText: @Composable () -> Unit = {
        Text("Пароль используется только для этой операции.")
    }

    internal val revokeLabel: @Composable RowScope.() -> Unit = {
        Text("Отозвать")
    }

    internal val cancelRevokeLabel: @Composable RowScope.() -> Unit = {
        Text("Отмена")
    }

    internal val revokeAccessQuestion: @Composable () -> Unit = {
        Text("Отозвать доступ?")
    }

    /**
     * Warns that the server deletes this device's key and the VPN disconnects. It also warns that
     * managing the server restarts the tunnel, which briefly drops other devices' connections.
     */
    internal val serverDeletesKeyText: @Composable () -> Unit = {
        Text("Сервер удалит ключ этого устройства. VPN отключится. Управление сервером перезапускает туннель и кратко прерывает соединения других устройств.")
    }

    /**
     * Renders nothing. It fills a slot that needs a composable but should show no content, and it
     * keeps one stable instance instead of a new empty lambda on each use.
     */
    internal val emptyContent: @Composable () -> Unit = {
    }

    internal val themeLabel: @Composable () -> Unit = {
        Text("Тема")
    }

    internal val serverSshPasswordLabel: @Composable () -> Unit = {
        Text("Пароль SSH сервера")
    }

    /**
     * Notes that the password is neither saved nor passed to the TV.
     */
    internal val passwordNotSavedNote: @Composable () -> Unit = {
        Text("Пароль не сохраняется и на TV не передаётся.")
    }
}
