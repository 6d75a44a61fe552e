/*
 * Turns a link into an Open Graph preview. parse starts a new thread that downloads the page
 * through OpenGraphHttpClient, scans its meta tags with regular expressions into an
 * OpenGraphResult, and posts that result, or the failure's message, to the callback through a
 * Handler on the main looper. fetch and accept only forward to parse. Each call starts its own
 * thread, so two calls may answer in either order.
 */
package opengraph

import android.net.Uri
import android.os.Handler
import android.os.Looper

/**
 * Builds the Open Graph preview of a link: fetches the page with [client] on a thread of its own
 * and hands the result (or the error) to [callback] on the main thread. With showNullValue, tags
 * the page lacks stay null; otherwise they are "".
 */
class NotificationSink(
    private val callback: OpenGraphCallback,
    private val showNullValue: Boolean,
    private val client: OpenGraphHttpClient?,
) {
    private val main = Handler(Looper.getMainLooper())

    fun fetch(url: String) = parse(url)

    fun accept(url: String) = parse(url)

    fun parse(url: String) {
        Thread {
            try {
                if (client == null) throw IllegalStateException("no HTTP client")
                val (html, finalUrl) = client.fetch(url)
                val result = read(html, finalUrl)
                main.post { callback.onPostResponse(result) }
            } catch (e: Exception) {
                main.post { callback.onError(e.message ?: e.toString()) }
            }
        }.start()
    }

    private fun read(html: String, pageUrl: String): OpenGraphResult {
        val tags = HashMap<String, String>()
        for (meta in META.findAll(html)) {
            val attrs = HashMap<String, String>()
            for (a in ATTR.findAll(meta.value)) attrs[a.groupValues[1].lowercase()] = a.groupValues[3]
            // The key comes from property, else from name, and is lowercased. putIfAbsent keeps
            // the first tag for each key: for <meta property="OG:Title" content="A &amp; B">
            // followed by a second og:title, og:title is "A & B".
            val key = (attrs["property"] ?: attrs["name"])?.lowercase() ?: continue
            val content = attrs["content"] ?: continue
            tags.putIfAbsent(key, unescape(content))
        }
        val title = tags["og:title"] ?: TITLE.find(html)?.groupValues?.get(1)?.trim()?.let { unescape(it) }
        val url = tags["og:url"] ?: pageUrl
        val result = OpenGraphResult()
        result.title = orEmpty(title)
        result.description = orEmpty(tags["og:description"] ?: tags["description"])
        result.url = url
        result.imageUrl = orEmpty(tags["og:image"] ?: tags["og:image:url"])
        result.videoUrl = orEmpty(tags["og:video"] ?: tags["og:video:url"] ?: tags["og:video:secure_url"])
        result.siteName = orEmpty(tags["og:site_name"])
        result.type = orEmpty(tags["og:type"])
        // host is null when the address has none.
        result.domain = Uri.parse(url).host
        return result
    }

    private fun orEmpty(value: String?): String? = if (value == null && !showNullValue) "" else value

    /**
     * &amp; is replaced last, so "&amp;lt;" ends as "&lt;" instead of being unescaped twice into
     * "<".
     */
    private fun unescape(s: String) = s.replace("&quot;", "\"").replace("&#39;", "'")
        .replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")

    private companion object {
        val META = Regex("<meta\\s[^>]*>", RegexOption.IGNORE_CASE)
        val ATTR = Regex("([a-zA-Z:-]+)\\s*=\\s*([\"'])(.*?)\\2")
        val TITLE = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    }
}
