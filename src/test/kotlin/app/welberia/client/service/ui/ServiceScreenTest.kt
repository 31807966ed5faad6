/*
 * Drives MainActivity under Robolectric as a person would, through ScreenDriver: it types into
 * fields found by their labels, taps visible texts and waits for texts to appear, while the app
 * talks to the control service that ServiceFlow.api() reaches. Every activity is opened through
 * open(), which records its controller so that close() can take each one down after the test and
 * then drain the main looper. Some steps call the api directly (register, approve, bindDevice) to
 * put server state in place that the screens must then show. Tests that branch on
 * BuildConfig.IS_ADMIN_APP check both flavours with one class: admin sections must appear in the
 * admin build and nowhere else.
 */
package app.welberia.client.service.ui

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import app.welberia.client.BuildConfig
import app.welberia.client.MainActivity
import app.welberia.client.service.ServiceFlow
import app.welberia.client.service.api.ControlFixture
import app.welberia.client.service.api.randomKey
import app.welberia.host.ScreenDriver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The service face's screens, driven through MainActivity against the control stand-in, as a person taps. */
@RunWith(RobolectricTestRunner::class)
class ServiceScreenTest {
    // Clears the app's stored session (one per process): each test starts signed out.
    private val api = ServiceFlow.api()
    /**
     * This account approves pending accounts with its token (see the registration test), and
     * ServiceFlow.account takes it to make accounts that can sign in.
     */
    private val admin = ServiceFlow.admin(api)

    /**
     * Holds every controller that open() built, so that close() can end each of them, including
     * when a test opens more than one screen.
     */
    private val opened = ArrayList<ActivityController<MainActivity>>()

    /**
     * setup() takes the activity through create, start and resume and makes it visible before
     * get() hands it to ScreenDriver. The optional intent carries the preview extras used by the
     * preview tests.
     */
    private fun open(intent: Intent? = null) = ScreenDriver(Robolectric.buildActivity(MainActivity::class.java, intent).also { opened += it }.setup().get())

    /** Closes the activity while the looper still runs, so its composition's pending frames don't outlive the test. */
    @After
    fun close() {
        // Each controller goes back through the lifecycle in Android's order, which is the reverse
        // of what setup() did.
        opened.forEach { it.pause().stop().destroy() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Expects the signed-out form, which the "Create account" button marks, and returns only once
     * "Servers" shows, so the caller carries on from the signed-in screen. apply hands back the
     * same driver for chaining. The password defaults to the one ServiceFlow's accounts accept.
     */
    private fun ScreenDriver.signIn(email: String, password: String = ServiceFlow.PASSWORD) = apply {
        waitFor("Create account")
        type("Email address", email)
        type("Password", password)
        tap("Sign in")
        waitFor("Servers")
    }

    /** An approved account this build accepts (an admin one in the admin build), signed in; its email. */
    private fun signedIn(): Pair<ScreenDriver, String> = ServiceFlow.account(api, admin).let { open().signIn(it) to it }

    @Test
    fun registersThenSeesTheServersWithLatencyAndRefreshes() {
        val screen = open()
        val email = ControlFixture.email()
        screen.waitFor("Create account")
        screen.type("Email address", email)
        screen.type("Password", ServiceFlow.PASSWORD)
        // In the user build, a new account stays pending: the screen shows the waiting notice
        // until an administrator approves it.
        screen.tap("Create account")
        if (BuildConfig.IS_ADMIN_APP) {
            // The admin app registers no one; its administrator signs in instead.
            screen.waitFor("You are not allowed to do this.")
            screen.signIn(ServiceFlow.account(api, admin))
        } else {
            screen.waitFor("The catalog will be available after your account is approved.")
            // The account is approved through the api as the admin. The new account is found among
            // the pending ones by its email; single fails the test if no pending account has that
            // email or more than one does.
            runBlocking { api.approve(admin.token, api.pending(admin.token).single { it.email == email }.id, ControlFixture.id(), 2, 30, false) }
            // The screen learns of the approval only when asked, so the catalog appears without a
            // fresh sign-in.
            screen.tap("Refresh status")
        }
        screen.waitFor("Frankfurt")
        screen.waitFor(" ms") // a measured ping ("Ping N ms"), not "Ping unavailable"
        screen.tap("Frankfurt")
        // Tapping the server must bring up the "[x] " text before the data is refreshed.
        screen.waitFor("[x] ")
        screen.tap("Refresh data")
        // After "Refresh data", the same server must be listed again.
        screen.waitFor("Frankfurt")
    }

    @Test
    fun signOutReturnsToTheForm() {
        val (screen, email) = signedIn()
        screen.tap("Account")
        screen.waitFor(email)
        // "Sign out…" opens a confirmation, and the plain "Sign out" below confirms it.
        screen.tap("Sign out…")
        screen.tap("Sign out")
        screen.waitFor("Create account")
        // The control service refuses a wrong password (401): the form says so, not that a session expired.
        screen.type("Email address", email)
        screen.type("Password", "wrong-password")
        screen.tap("Sign in")
        screen.waitFor("Incorrect email or password.")
        // The retry with the right password must succeed: "Sign out…" appears again once the
        // session is back.
        screen.type("Password", ServiceFlow.PASSWORD)
        screen.tap("Sign in")
        screen.waitFor("Sign out…")
    }

    @Test
    fun revokesOwnDevice() {
        // One device is bound to slot 0 through the api before the app signs in, so the device
        // page starts with one used slot of the account's limit.
        val email = ServiceFlow.account(api, admin)
        runBlocking { api.bindDevice(api.login(email, ServiceFlow.PASSWORD.toCharArray()).token, ControlFixture.id(), 0, ControlFixture.id(), randomKey()) }
        val screen = open().signIn(email)
        screen.tap("Account")
        screen.tap("Manage devices")
        screen.waitFor("1 of 2 slots used")
        // "Revoke device" asks for confirmation and "Revoke" gives it. The count then drops from 1
        // to 0 used slots.
        screen.tap("Revoke device")
        screen.tap("Revoke")
        screen.waitFor("0 of 2 slots used")
        // Back leaves the device page for the account page.
        screen.back()
        screen.waitFor("Sign out…")
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun promotionsOpenAndClose() {
        val (screen, _) = signedIn()
        screen.tap("Account")
        screen.tap("Promotions")
        screen.waitFor("Enter a trial code during registration.")
        // On a wide screen the page keeps to 720 dp: its full-width button is 720 dp less the 20 dp margins.
        val refresh = screen.nodes().single { it.config.getOrNull(SemanticsProperties.TestTag) == "promotions-refresh" }
        // The node's pixel width is divided by the display density to get dp. The expected value
        // is 720 − 2 × 20 = 680, and the 1f delta absorbs pixel rounding.
        assertEquals(680f, refresh.size.width / RuntimeEnvironment.getApplication().resources.displayMetrics.density, 1f)
        screen.tap("Back")
        screen.waitFor("Sign out…")
    }

    @Test
    fun linksVLook() {
        val (screen, _) = signedIn()
        screen.tap("Account")
        screen.tap("Link VLook")
        // Starting a link shows the instructions; Cancel closes them, and "Cancel request"
        // withdraws the pending request, so "Start linking" is offered again.
        screen.tap("Start linking")
        screen.waitFor("Open VLook → Settings → WelbeRia")
        screen.tap("Cancel")
        screen.tap("Cancel request")
        screen.waitFor("Start linking")
        screen.back()
        screen.waitFor("Sign out…")
    }

    @Test
    fun dataNoticeOpensFromTheForm() {
        val screen = open()
        screen.waitFor("Create account")
        screen.tap("What data this app sends")
        screen.waitFor("Account and devices")
        screen.tap("Close")
        // The notice's heading must be gone after Close.
        assertFalse(screen.has("Account and devices"))
    }

    @Test
    fun previewShowsTheCatalogFromExtras() {
        // No account is made here: the extras alone choose the Catalog state and the overview
        // section that the activity shows.
        val intent = Intent(Intent.ACTION_MAIN).putExtra("previewService", true)
            .putExtra("previewServiceState", "Catalog").putExtra("previewSection", "overview")
        open(intent).waitFor("203.0.113.10:52077")
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun previewOpensTheAdminSectionOnlyInTheAdminFlavor() {
        val intent = Intent(Intent.ACTION_MAIN).putExtra("previewService", true)
            .putExtra("previewServiceState", "Admin").putExtra("previewSection", "admin")
        val screen = open(intent)
        screen.waitFor("Overview")
        // The Administration entry must show exactly when the build is the admin flavour.
        assertEquals(BuildConfig.IS_ADMIN_APP, screen.has("Administration"))
        // In the user flavour, none of the preview's admin data may show either. `return
        // assertFalse(...)` ends the test at this point.
        if (!BuildConfig.IS_ADMIN_APP) return assertFalse(screen.has("alex@example.invalid"))
        // In the admin flavour, every listed account and endpoint must appear. forEach stops at
        // the first one that waitFor cannot find.
        listOf("alex@example.invalid", "maria@example.invalid", "203.0.113.10:52077", "198.51.100.10:52077").forEach(screen::waitFor)
    }

    @Test
    fun adminSectionsOnlyInTheAdminFlavor() {
        val pending = ControlFixture.email()
        // A pending account is registered through the api, so that the admin's review list has one
        // to approve.
        runBlocking { api.register(pending, ServiceFlow.PASSWORD.toCharArray()) }
        val screen = open().signIn(ControlFixture.ADMIN, String(ControlFixture.ADMIN_PASSWORD))
        assertEquals(BuildConfig.IS_ADMIN_APP, screen.has("Administration"))
        // The user flavour offers no admin sections, so the test ends here after the check above.
        if (!BuildConfig.IS_ADMIN_APP) return
        screen.tap("Administration")
        screen.waitFor(pending)
        screen.tap("Review…")
        screen.tap("Approve")
        screen.waitFor("Access approved.")
        screen.tap("Manage users")
        screen.waitFor(pending)
        screen.back()
        screen.tap("Administration")
        // The node is withdrawn and then published again. "· Withdrawn" must appear after the
        // first step and be gone after the second.
        screen.tap("Withdraw…")
        screen.tap("Confirm")
        screen.waitFor("· Withdrawn")
        screen.tap("Publish…")
        screen.tap("Confirm")
        screen.waitFor("Withdraw…")
        assertFalse(screen.has("· Withdrawn"))
        screen.tap("Change country")
        screen.waitFor("Current country:")
        // The search narrows the country list; "Austr" must offer Austria.
        screen.type("Search country", "Austr")
        screen.waitFor("Austria")
        screen.tap("Austria")
        screen.tap("Save")
        screen.tap("Activity log")
        // The country change must show up in the activity log.
        screen.waitFor("Server country changed")
        screen.back()
        screen.waitFor("Manage users")
    }
}
