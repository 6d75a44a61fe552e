package opengraph

/**
 * Receives a page's Open Graph preview, or why there is none. Screens implement one name of each
 * pair: onPostResponse or processNotification, onError or processError.
 */
interface OpenGraphCallback {
    fun onPostResponse(openGraphResult: OpenGraphResult) = processNotification(openGraphResult)

    fun processNotification(openGraphResult: OpenGraphResult) {}

    fun onError(error: String) = processError(error)

    fun processError(error: String) {}
}
