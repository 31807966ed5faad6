/*
 * Stand-in for the system's own screens that the app opens and waits on: the document picker (answered with
 * a file the person chose, as a file Uri the app's ContentResolver opens), the runtime permission dialog
 * (the person allows or denies), other activities the app starts (e.g. the system VPN settings: recorded,
 * as Robolectric does, and listed), and the camera (CameraStandIn shows it a picture).
 */
package app.welberia.host

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.SystemClock
import androidx.activity.ComponentActivity
import java.io.File
import org.robolectric.Shadows.shadowOf

class SystemDialogs(private val activity: ComponentActivity, private val screen: ScreenDriver) {
    /** Answers the app's pending document request with the file (a cancel when file is null). */
    fun pick(file: File?) {
        val shadow = shadowOf(activity)
        val pending = generateSequence { shadow.nextStartedActivityForResult }
            .firstOrNull { it.intent.action == Intent.ACTION_OPEN_DOCUMENT || it.intent.action == Intent.ACTION_GET_CONTENT }
            ?: error("the app asked for no document")
        if (file == null) shadow.receiveResult(pending.intent, Activity.RESULT_CANCELED, null)
        else shadow.receiveResult(pending.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file.absoluteFile)))
        screen.idle()
    }

    /** Answers the app's last permission request: the person allows (or denies) it. */
    fun permission(allow: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: error("the app asked for no permission")
        if (allow) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
        val results = IntArray(request.requestedPermissions.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        screen.idle()
    }

    /** The activities the app asked the system to open since the last call (their actions). */
    fun started(): List<String> {
        val shadow = shadowOf(activity)
        return generateSequence { shadow.nextStartedActivity }.map { intent ->
            listOfNotNull(intent.action ?: intent.component?.className ?: intent.toString(), intent.dataString, intent.type,
                "read-grant".takeIf { intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0 }).joinToString(" ")
        }.toList()
    }

    /**
     * Holds the picture in front of the camera (once it exists: another run may still be making it): frames go
     * to the scanner page until it takes one or the time is up.
     */
    fun scan(picture: File, timeoutMillis: Long = 10_000) {
        val shown = System.currentTimeMillis() + 300_000
        while (!picture.exists() && System.currentTimeMillis() < shown) { screen.idle(); Thread.sleep(100) }
        val end = System.currentTimeMillis() + timeoutMillis
        var fed = 0
        while (System.currentTimeMillis() < end) {
            val (analyzer, executor) = CameraStandIn.analyzer(activity.window.decorView) ?: if (fed == 0) error("no scanner page is open") else return
            executor.execute { analyzer.analyze(CameraStandIn.frame(picture)) }
            fed++
            // The page skips frames that come within 150 ms of the last one, as a camera's stream would be.
            val next = SystemClock.uptimeMillis() + 200
            while (SystemClock.uptimeMillis() < next) { screen.idle(); Thread.sleep(16) }
        }
    }
}
