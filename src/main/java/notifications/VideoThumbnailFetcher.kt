/*
 * Grabs one frame from the video at path with MediaMetadataRetriever. Any exception from setup or
 * extraction yields null, and the retriever is released in every case.
 */
package notifications

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

class VideoThumbnailFetcher(private val path: String) {
    suspend fun fetch(): Bitmap? {
        var bitmap: Bitmap? = null
        var retriever: MediaMetadataRetriever? = null
        try {
            retriever = MediaMetadataRetriever()
            retriever.setDataSource(path, HashMap())
            // frameAtTime can itself return null, and that null is passed straight back.
            bitmap = retriever.frameAtTime
        } catch (_: Exception) {
        } finally {
            try { retriever?.release() } catch (_: Exception) { }
        }
        return bitmap
    }
}
