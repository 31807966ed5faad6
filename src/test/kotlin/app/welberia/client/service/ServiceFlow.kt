package app.welberia.client.service

import android.os.Looper
import android.provider.Settings
import app.welberia.client.BuildConfig
import app.welberia.client.service.api.ControlFixture
import app.welberia.client.service.api.ServiceApi
import app.welberia.client.service.api.ServiceSession
import app.welberia.client.service.api.randomKey
import java.time.Duration
import app.welberia.client.service.storage.AndroidEncryptedServiceSessionStore
import app.welberia.host.AndroidKeyStoreStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The service face as MainActivity drives it: a ServiceViewModel on the application, against the control stand-in. */
internal object ServiceFlow {
    const val PASSWORD = "password-1"

    fun api(): ServiceApi {
        AndroidKeyStoreStandIn.install()
        val api = ControlFixture.api()
        // The session store is one per process (as on a device); each test starts signed out.
        runBlocking { AndroidEncryptedServiceSessionStore.get(RuntimeEnvironment.getApplication()).clear() }
        // A device has an ANDROID_ID (the device claim derives from it); Robolectric's is unset.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, randomKey().take(16))
        return api
    }

    fun admin(api: ServiceApi): ServiceSession = runBlocking { api.login(ControlFixture.ADMIN, ControlFixture.ADMIN_PASSWORD) }

    fun model() = ServiceViewModel(RuntimeEnvironment.getApplication())

    /** A new approved account that this build's app accepts (an admin one in the admin build); returns its email. */
    fun account(api: ServiceApi, admin: ServiceSession, administrator: Boolean = BuildConfig.IS_ADMIN_APP): String = runBlocking {
        val user = ControlFixture.approvedUser(api, admin)
        if (administrator) {
            val listed = api.adminAccounts(admin.token).single { it.account.id == user.account.id }
            api.changeAccount(admin.token, user.account.id, ControlFixture.id(), listed.revision, "role", 0, 0, false, true)
        }
        user.account.email
    }

    /** Runs the main looper (its clock 50 ms a step, so delays such as polling intervals pass) until [condition] holds for the model's state, and returns that state. */
    fun ServiceViewModel.await(seconds: Long = 20, condition: (ServiceUiState) -> Boolean): ServiceUiState {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val current = state.value
            if (condition(current)) return current
            Thread.sleep(20)
        }
        fail("state not reached: ${state.value}")
        error("unreachable")
    }

    fun ServiceViewModel.signIn(email: String): ServiceUiState {
        await { it.phase == ServicePhase.SignedOut && !it.busy }
        handle(ServiceAction.Authenticate(email, PASSWORD.toCharArray(), register = false))
        return await { it.phase == ServicePhase.Account && !it.busy && it.catalogUpdatedAt != null }
    }
}
