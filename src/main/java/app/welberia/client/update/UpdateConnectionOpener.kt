/*
 * Single-method hook that opens an HttpURLConnection for a given URL.
 */
package app.welberia.client.update

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

fun interface UpdateConnectionOpener {
    @Throws(IOException::class)
    fun open(url: URL): HttpURLConnection
}
