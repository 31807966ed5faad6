/*
 * Drives the self-host face through what is drawn on screen: ScreenDriver taps and waits for
 * visible texts, and SystemDialogs answers the file picker and the VPN consent. open moves from
 * the service face to the self-host face and waits for the import button before it returns.
 * profileFile writes a JSON profile into the per-test temporary folder for import. The TV test
 * renders MainActivity in television mode, reads its QR back from a screenshot with ZXing, and
 * pairs as a phone through LocalPairingClient.
 */
package app.welberia.client

import android.app.UiModeManager
import android.content.res.Configuration
import app.welberia.client.pairing.LocalPairingClient
import app.welberia.client.pairing.PairingCodec
import app.welberia.client.pairing.PairingResult
import app.welberia.client.provision.RemoteProfile
import app.welberia.host.AndroidKeyStoreStandIn
import app.welberia.host.ScreenDriver
import app.welberia.host.SystemDialogs
import app.welberia.host.resolver.ResolverStandIn
import app.welberia.host.vpn.ServiceHost
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import java.util.Base64
import java.util.concurrent.CompletableFuture
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class SelfHostTest {
    /**
     * The TemporaryFolder rule gives each test a fresh folder and deletes it after the test.
     */
    @get:Rule val files = TemporaryFolder()

    private fun open(): Pair<ScreenDriver, SystemDialogs> {
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ScreenDriver(activity)
        // Waits until the service face has drawn the link, because a tap can only hit a text that
        // is already on screen.
        screen.waitFor("Open servers and personal VPS")
        screen.tap("Open servers and personal VPS")
        screen.waitFor("Импортировать профиль")
        return screen to SystemDialogs(activity, screen)
    }

    /**
     * Encodes 32 bytes valued 1 to 32 as 44 Base64 characters; every key field in the profile gets
     * this same value.
     */
    private fun key() = Base64.getEncoder().encodeToString(ByteArray(32) { (it + 1).toByte() })

    private fun profileFile(id: String, name: String) = files.newFile("$id.welberia").apply {
        writeText("""{"id":"$id","name":"$name","privateKey":"${key()}","publicKey":"${key()}","headerProtectionKey":"${key()}",
            "addresses":["10.77.55.2/32"],"endpointHost":"198.51.100.7","endpointPort":52077}""")
    }

    /** C3: a picked .welberia file shows in Servers and is selected; select and delete work; an oversize file or a non-profile is refused. */
    @Test
    fun importSelectDeleteAndRefusals() {
        val (screen, system) = open()
        screen.tap("Импортировать профиль")
        system.pick(profileFile("home", "Home VPS"))
        screen.waitFor("[x] * Home VPS")
        screen.tap("Импортировать профиль")
        system.pick(profileFile("office", "Office VPS"))
        // The second import takes the selection, and tapping Home VPS moves it back.
        screen.waitFor("[x] * Office VPS")
        screen.tap("Home VPS")
        screen.waitFor("[x] * Home VPS")

        screen.tap("Импортировать профиль")
        // 65,537 bytes is one byte over 65,536, so the file is refused for its size with the
        // message that names the 64 KB limit.
        system.pick(files.newFile("big.welberia").apply { writeBytes(ByteArray(65_537) { ' '.code.toByte() }) })
        screen.waitFor("Не удалось прочитать профиль. Выберите файл .welberia размером до 64 КБ.")
        screen.tap("Импортировать профиль")
        // Small enough to pass the size limit, but not a profile, so it gets the other refusal
        // message.
        system.pick(files.newFile("notes.welberia").apply { writeText("not a profile") })
        screen.waitFor("Файл не является поддерживаемым профилем WelbeRia. Выберите файл .welberia.")

        screen.tap("Закрыть")
        // Deletes the selected profile, which is Home VPS at this point.
        screen.tap("Удалить профиль")
        screen.tap("Удалить")
        screen.waitFor("Профиль удалён с устройства.")
        // Both profiles show the same endpoint label, so exactly one such line left means one of
        // the two was removed.
        assertEquals(1, screen.texts().count { it.contains("VPS 198.51.100.7") })
    }

    /** C4: an imported profile that names no DNS server (the app's default one) connects after the VPN consent; Disconnect ends it. */
    @Test
    fun importedProfileConnectsAndDisconnects() {
        // The service host and the resolver start before the activity, so the connection can
        // finish with a profile that names no DNS server.
        ServiceHost.install()
        ResolverStandIn.start()
        // prepare then returns the consent request, so Connect goes through the consent dialog,
        // which permission(true) grants.
        ShadowVpnService.setPrepareResult(SystemDialogs.VPN_CONSENT)
        val (screen, system) = open()
        screen.tap("Импортировать профиль")
        system.pick(profileFile("home", "Home VPS"))
        screen.tap("Home VPS")
        screen.tap("Подключить")
        system.permission(true)
        // Up to 60 seconds, because the tunnel has to come up through the service host first.
        screen.waitFor("Подключено · Home VPS", 60_000)
        screen.tap("Отключить")
        screen.waitFor("Отключено")
    }

    /**
     * C5, and C6 without its SSH step: the TV (MainActivity in TV mode) shows a QR; the phone's pairing client
     * reads the payload from the TV's picture, connects over the run's LAN and sends the profile the phone's VPS
     * would have enrolled (the SSH step, PairAuthorize, is the SSH issue's); the TV accepts and saves it.
     */
    @Test
    @Config(qualifiers = "+television-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun tvSavesTheProfileThePhoneSends() {
        AndroidKeyStoreStandIn.install()
        // Sets the TV mode before the activity is built, so MainActivity starts as the TV. NATIVE
        // graphics mode draws real pixels, which the screenshot needs.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tv = ScreenDriver(activity)
        tv.waitFor("Open servers and personal VPS")
        tv.tap("Open servers and personal VPS")
        tv.tap("Получить профиль с телефона")
        // The QR label confirms the QR is on screen before the screenshot is taken.
        tv.waitFor("QR-код действует 2 минуты")
        val picture = files.newFile("tv.png").also(tv::screenshot)

        val image = ImageIO.read(picture)
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        // getRGB packs each pixel as an ARGB int in the row-major order that RGBLuminanceSource
        // reads, and TRY_HARDER makes ZXing search the whole picture for the code.
        val payload = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels))), mapOf(DecodeHintType.TRY_HARDER to true)).text
        val client = LocalPairingClient { true }
        val connection = runBlocking { client.connect(PairingCodec.parseInvitation(payload)) }
        val hex = "ab".repeat(32)
        // sendProfile waits until the TV answers, so it runs on another thread while the test taps
        // Добавить on the TV.
        val sent = CompletableFuture.supplyAsync {
            runBlocking { connection.sendProfile(RemoteProfile("10.77.55.9", hex, "cd".repeat(32), "198.51.100.7", 52077)) }
        }
        tv.waitFor("Добавить профиль на TV?")
        tv.waitFor("198.51.100.7:52077")
        tv.tap("Добавить")
        tv.waitFor("Профиль TV сохранён. Можно подключаться.")
        // get blocks until the client's send returns, after the TV has saved the profile.
        assertEquals(PairingResult.Delivered, sent.get())
        tv.back()
        // After going back, the saved profile is listed and selected under the name from the
        // client's identity.
        tv.waitFor("[x] * ${connection.identity.deviceName} 198.51.100.7:52077")
        assertFalse(tv.has("QR-код действует"))
        // Closing the client frees its connection before the test ends.
        client.close()
    }
}
