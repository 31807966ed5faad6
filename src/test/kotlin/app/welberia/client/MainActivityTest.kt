package app.welberia.client

import app.welberia.host.AndroidKeyStoreStandIn
import app.welberia.host.ScreenDriver
import org.junit.Assert.assertFalse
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
        screen.tap("К управлению сервисом")
        screen.waitFor("Create account")
    }
}
