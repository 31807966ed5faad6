/*
 * The host program that stubs/run starts: it plays the Android device (Robolectric) and the person's fingers.
 * It opens MainActivity as a launcher would (phone, or a TV with -Dwelberia.tv=true; intent extras from
 * -Dwelberia.extras=k=v,k=v) and follows the script named by -Dwelberia.script, one step a line:
 *   tap TEXT | type LABEL = VALUE | back | scroll [up] | wait TEXT [SECONDS] | shot FILE.png | print | # comment |
 *   restart (the person closes the app and starts it again from the launcher; storage and this JVM are kept)
 * and the system's part (SystemDialogs): pick [FILE] (answers the document picker; no file: cancel) |
 * allow | deny (answers the VPN consent or permission dialog) | started (lists activities the app opened) | scan FILE.png
 * (shows the picture to the camera while the scanner page is open); and between two runs (a phone and a TV
 * side by side): touch FILE (says "I'm ready") | await FILE [SECONDS] (waits for the other run's file).
 * The installed app is signed with the build's update key; -Dwelberia.installsAllowed=false: the person has not yet
 * let it install apps. At the end it prints what the screen shows.
 */
package app.welberia.host

import android.app.UiModeManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.provider.Settings
import app.welberia.client.MainActivity
import app.welberia.host.resolver.ResolverStandIn
import app.welberia.host.vpn.ServiceHost
import java.io.File
import java.util.UUID
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostRun {
    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        HostNetwork.install(RuntimeEnvironment.getApplication())
        HostPackages.install(RuntimeEnvironment.getApplication(), System.getProperty("welberia.installsAllowed") != "false")
        ServiceHost.install()
        ResolverStandIn.start()
        CameraStandIn.install()
        ShadowVpnService.setPrepareResult(SystemDialogs.VPN_CONSENT)
        // A device has an ANDROID_ID (the app's device claim derives from it); Robolectric's is unset. Each run is a device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, UUID.randomUUID().toString().take(8) + "0000abcd")
        // A run is a device beside others (the phone and TV runs pair): its clock is the machine's.
        ScreenDriver.startRealClock()
        if (System.getProperty("welberia.tv") == "true") {
            RuntimeEnvironment.setQualifiers("+television")
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        } else {
            // A common phone's screen, not Robolectric's small default: a list shows as much as on a phone.
            RuntimeEnvironment.setQualifiers("w411dp-h891dp")
        }
        // Other apps on the device, with launcher icons (split tunnelling lists them).
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        for ((name, label) in listOf("org.example.browser" to "Browser", "org.example.messenger" to "Messenger")) {
            packages.installPackage(PackageInfo().apply { packageName = name; applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = label } })
            val launcher = ComponentName(name, "$name.Main")
            packages.addActivityIfNotPresent(launcher)
            packages.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("welberia.extras").orEmpty().split(',').filter { '=' in it }.forEach { pair ->
            val (key, value) = pair.split('=', limit = 2)
            if (value == "true" || value == "false") intent.putExtra(key, value.toBoolean()) else intent.putExtra(key, value)
        }
        lateinit var app: ActivityController<MainActivity>
        lateinit var screen: ScreenDriver
        lateinit var system: SystemDialogs
        fun open() {
            app = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            screen = ScreenDriver(app.get(), realClock = true)
            system = SystemDialogs(app.get(), screen)
            screen.idle()
        }
        open()
        val script = System.getProperty("welberia.script")?.takeIf { it.isNotEmpty() }?.let { File(it).readLines() }.orEmpty()
        for (line in script.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val verb = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            println("> $line")
            when (verb) {
                "tap" -> screen.tap(rest)
                "type" -> screen.type(rest.substringBefore('=').trim(), rest.substringAfter('=').trim())
                "back" -> screen.back()
                "restart" -> {
                    // Closed (finished, destroyed: its view models cleared) and opened again from the launcher.
                    app.get().finish()
                    app.pause().stop().destroy()
                    open()
                }
                "scroll" -> screen.scroll(rest == "up")
                "wait" -> {
                    val seconds = rest.substringAfterLast(' ').toLongOrNull()
                    screen.waitFor(if (seconds != null) rest.substringBeforeLast(' ') else rest, (seconds ?: 20) * 1000)
                }
                "shot" -> { screen.settle(); screen.screenshot(File(rest)); println("saved $rest") }
                "print" -> { screen.settle(); screen.texts().forEach(::println) }
                "pick" -> system.pick(rest.takeIf { it.isNotEmpty() }?.let(::File))
                "allow", "deny" -> system.permission(verb == "allow")
                "started" -> system.started().forEach { println("started: $it") }
                "scan" -> system.scan(File(rest))
                "touch" -> File(rest).apply { parentFile?.mkdirs() }.writeText("")
                "await" -> {
                    val seconds = rest.substringAfterLast(' ').toLongOrNull()
                    val file = File(if (seconds != null) rest.substringBeforeLast(' ') else rest)
                    val end = System.currentTimeMillis() + (seconds ?: 300) * 1000
                    while (!file.exists()) { check(System.currentTimeMillis() < end) { "$file did not appear" }; screen.idle(); Thread.sleep(100) }
                }
                else -> error("unknown step: $line")
            }
        }
        println("== screen ==")
        screen.settle()
        screen.texts().forEach(::println)
    }
}
