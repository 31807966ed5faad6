/*
 * The host program that stubs/run starts: it plays the Android device (Robolectric) and the person's fingers.
 * It opens MainActivity as a launcher would (phone, or a TV with -Dwelberia.tv=true; intent extras from
 * -Dwelberia.extras=k=v,k=v) and follows the script named by -Dwelberia.script, one step a line:
 *   tap TEXT | type LABEL = VALUE | back | wait TEXT [SECONDS] | shot FILE.png | print | started | # comment
 * (started: the activities the app asked Android to open since the last such step, e.g. the package installer).
 * The installed app is signed with the build's update key; -Dwelberia.installsAllowed=false: the person has not yet
 * let it install apps. At the end it prints what the screen shows.
 */
package app.welberia.host

import android.content.Intent
import app.welberia.client.MainActivity
import app.welberia.host.resolver.ResolverStandIn
import app.welberia.host.vpn.ServiceHost
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostRun {
    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        HostNetwork.install(RuntimeEnvironment.getApplication())
        ServiceHost.install()
        ResolverStandIn.start()
        HostPackages.install(RuntimeEnvironment.getApplication(), System.getProperty("welberia.installsAllowed") != "false")
        if (System.getProperty("welberia.tv") == "true") RuntimeEnvironment.setQualifiers("+television")
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("welberia.extras").orEmpty().split(',').filter { '=' in it }.forEach { pair ->
            val (key, value) = pair.split('=', limit = 2)
            if (value == "true" || value == "false") intent.putExtra(key, value.toBoolean()) else intent.putExtra(key, value)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val screen = ScreenDriver(activity)
        screen.idle()
        val script = System.getProperty("welberia.script")?.let { File(it).readLines() }.orEmpty()
        for (line in script.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val verb = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "").trim()
            println("> $line")
            when (verb) {
                "tap" -> screen.tap(rest)
                "type" -> screen.type(rest.substringBefore('=').trim(), rest.substringAfter('=').trim())
                "back" -> screen.back()
                "wait" -> {
                    val seconds = rest.substringAfterLast(' ').toLongOrNull()
                    screen.waitFor(if (seconds != null) rest.substringBeforeLast(' ') else rest, (seconds ?: 20) * 1000)
                }
                "shot" -> screen.screenshot(File(rest)).also { println("saved $rest") }
                "print" -> screen.texts().forEach(::println)
                "started" -> generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.forEach {
                    println("started: ${it.action} ${it.dataString} ${it.type} read-grant=${it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0}")
                }
                else -> error("unknown step: $line")
            }
        }
        println("== screen ==")
        screen.texts().forEach(::println)
    }
}
