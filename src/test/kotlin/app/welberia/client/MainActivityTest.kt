package app.welberia.client

import app.welberia.host.AndroidKeyStoreStandIn
import app.welberia.host.ScreenDriver
import org.junit.Assert.assertFalse
import app.welberia.host.SystemDialogs
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheServiceFace() {
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenDriver(activity)
        // The build names the control origin (-Dapp.controlOrigin); with no stored session the service face
        // leaves Loading for the sign-in form, and offers the self-host face.
        screen.waitFor("Create account")
        assertFalse(screen.has("The service is not configured in this build."))
        screen.tap("Open servers and personal VPS")
        screen.waitFor("Настроить свой VPS")
        // C7: theme, the system VPN settings, back to the profiles and on to the service face.
        screen.tap("Настройки")
        screen.tap("Тёмная")
        screen.waitFor("[x] * Тёмная")
        screen.tap("Системные настройки VPN")
        assertEquals(listOf("android.settings.VPN_SETTINGS"), SystemDialogs(activity, screen).started())
        screen.back()
        screen.waitFor("Импортировать профиль")
        screen.tap("К управлению сервисом")
        screen.waitFor("Create account")
    }
}
