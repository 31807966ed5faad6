/*
 * Lists the installed apps a user can exclude from the VPN: every other package with a launcher
 * (or TV launcher) activity, labelled as the launcher shows it and sorted by label.
 */
package app.welberia.client.vpn

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SplitTunnelApps {
    suspend fun discover(context: Context): List<SplitTunnelApp> = withContext(Dispatchers.IO) {
        val packageManager = context.packageManager
        listOf(Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER)
            .flatMap { category -> packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(category), 0) }
            .map { it.activityInfo.applicationInfo }
            .filter { it.packageName != context.packageName }
            .distinctBy { it.packageName }
            .map { SplitTunnelApp(it.packageName, it.loadLabel(packageManager).toString().ifBlank { it.packageName }) }
            .sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER, SplitTunnelApp::label).thenBy(SplitTunnelApp::packageName))
    }
}
