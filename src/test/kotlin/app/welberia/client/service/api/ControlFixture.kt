package app.welberia.client.service.api

import app.welberia.client.BuildConfig
import app.welberia.control.ControlServer
import app.welberia.host.HostNetwork
import java.net.URL
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment

/** The control stand-in for the tests, and the app's own ServiceApi built as ServiceViewModel builds it. */
object ControlFixture {
    const val ADMIN = "admin@control.example.com"
    val ADMIN_PASSWORD get() = "admin-password-1".toCharArray()

    fun api(): ServiceApi {
        ControlServer.startOnce(ControlServer.settings() + mapOf("control.adminEmail" to ADMIN, "control.adminPassword" to String(ADMIN_PASSWORD)))
        val application = RuntimeEnvironment.getApplication()
        HostNetwork.install(application)
        return application.androidServiceApi(BuildConfig.CONTROL_BASE_URL)
    }

    fun id() = UUID.randomUUID().toString()

    fun email() = "user-${id().take(8)}@mail.example.com"

    /** A new account, approved by the admin for [devices] devices, signed in. */
    fun approvedUser(api: ServiceApi, admin: ServiceSession, devices: Int = 2): ServiceSession = runBlocking {
        val email = email()
        val account = api.register(email, "password-1".toCharArray())
        api.approve(admin.token, account.id, id(), devices, 30, false)
        api.login(email, "password-1".toCharArray())
    }

    /** What a party other than the app sends to the stand-in (the VLook bot, the passing of time). */
    fun standIn(path: String, json: String): Int {
        val connection = URL(BuildConfig.CONTROL_BASE_URL + path).openConnection() as HttpsURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(json.toByteArray()) }
        return connection.responseCode.also { connection.disconnect() }
    }
}

fun randomKey(): String = java.security.SecureRandom().let { random -> (1..32).joinToString("") { "%02x".format(random.nextInt(256)) } }

inline fun failsWith(code: String, block: () -> Unit) {
    val error = runCatching(block).exceptionOrNull()
    org.junit.Assert.assertEquals(code, (error as? ServiceException)?.code ?: error.toString())
}
