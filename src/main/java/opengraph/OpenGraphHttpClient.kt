package opengraph

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL

/** Downloads a web page's HTML (following redirects), for its Open Graph tags. */
class OpenGraphHttpClient(private val context: Context) {

    /** The page's HTML and the address it finally came from. Throws on a network or HTTP error. */
    fun fetch(url: String): Pair<String, String> {
        var connection = URL(url).openConnection() as HttpURLConnection
        var hops = 0
        while (true) {
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.instanceFollowRedirects = true
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) OpenGraph preview")
            val code = connection.responseCode
            if (code in 300..399 && hops++ < 5) {
                val next = URL(connection.url, connection.getHeaderField("Location"))
                connection.disconnect()
                connection = next.openConnection() as HttpURLConnection
                continue
            }
            if (code >= 400) throw java.io.IOException("HTTP $code for $url")
            connection.inputStream.use { input ->
                return Pair(String(input.readBytes(), Charsets.UTF_8), connection.url.toString())
            }
        }
    }
}
