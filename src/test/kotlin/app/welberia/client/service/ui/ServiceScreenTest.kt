package app.welberia.client.service.ui

import android.content.Intent
import app.welberia.client.BuildConfig
import app.welberia.client.MainActivity
import app.welberia.client.service.api.ControlFixture
import app.welberia.host.AndroidKeyStoreStandIn
import app.welberia.host.ScreenDriver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The service face's screens, driven through MainActivity against the control stand-in. */
@RunWith(RobolectricTestRunner::class)
class ServiceScreenTest {
    private lateinit var email: String

    @Before
    fun approvedUser() {
        AndroidKeyStoreStandIn.install()
        val api = ControlFixture.api()
        email = ControlFixture.email()
        runBlocking {
            val account = api.register(email, "password-1".toCharArray())
            api.approve(api.login(ControlFixture.ADMIN, ControlFixture.ADMIN_PASSWORD).token, account.id, ControlFixture.id(), 2, 30, false)
        }
    }

    private fun signedIn(user: String = email, password: String = "password-1"): ScreenDriver {
        val screen = ScreenDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.waitFor("Create account")
        screen.type("Email address", user)
        screen.type("Password", password)
        screen.tap("Sign in")
        screen.waitFor("Servers")
        return screen
    }

    private fun ScreenDriver.account() { tap("Account"); waitFor(email) }

    @Test
    fun signInShowsTheServerListAndRefreshes() {
        val screen = signedIn()
        screen.waitFor("Frankfurt")
        screen.tap("Frankfurt")
        screen.waitFor("Selected")
        screen.tap("Refresh data")
        screen.waitFor("Servers")
        assertFalse(screen.has("Refresh account status."))
    }

    @Test
    fun signOutReturnsToTheForm() {
        val screen = signedIn()
        screen.account()
        screen.tap("Sign out…")
        screen.tap("Sign out")
        screen.waitFor("Create account")
    }

    @Test
    fun ownDevicesPromotionsAndVLookOpenAndClose() {
        val screen = signedIn()
        screen.account()
        screen.tap("Manage devices")
        screen.waitFor("This device · slot")
        screen.back()
        screen.waitFor("Promotions")
        screen.tap("Promotions")
        screen.waitFor("Enter a trial code during registration.")
        screen.back()
        screen.tap("Link VLook")
        screen.waitFor("VLook")
        screen.waitFor("Start linking")
        screen.back()
        screen.waitFor("Sign out…")
    }

    @Test
    fun dataNoticeOpensFromTheForm() {
        val screen = ScreenDriver(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.waitFor("Create account")
        screen.tap("Data handling")
        screen.waitFor("Account and devices")
        screen.tap("Close")
        assertFalse(screen.has("Account and devices"))
    }

    @Test
    fun previewShowsTheCatalogFromExtras() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("previewService", true)
            .putExtra("previewServiceState", "Catalog").putExtra("previewSection", "overview")
        val screen = ScreenDriver(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get())
        screen.waitFor("203.0.113.10:52077")
    }

    @Test
    fun adminSectionsOnlyInTheAdminFlavor() {
        val pending = ControlFixture.email()
        runBlocking { ControlFixture.api().register(pending, "password-1".toCharArray()) }
        val screen = signedIn(ControlFixture.ADMIN, String(ControlFixture.ADMIN_PASSWORD))
        assertEquals(BuildConfig.IS_ADMIN_APP, screen.has("Administration"))
        if (!BuildConfig.IS_ADMIN_APP) return
        screen.tap("Administration")
        screen.waitFor(pending)
        screen.tap("Review…")
        screen.tap("Approve")
        screen.waitFor("Manage users")
        screen.tap("Manage users")
        screen.waitFor("Users")
        screen.waitFor(pending)
        screen.back()
        screen.back()
        screen.tap("Withdraw…")
        screen.tap("Confirm")
        screen.waitFor("Publish…")
        screen.tap("Publish…")
        screen.tap("Confirm")
        screen.waitFor("Manage users")
        screen.tap("Activity log")
        screen.waitFor("Events loaded")
        screen.back()
        screen.waitFor("Manage users")
    }
}
