/*
 * Plays one video from the URL in the VIDEO_URL extra in a looping VideoView with standard
 * controls, with screenshots disabled. On a playback error it resets the player, leaves through
 * onBackPressed and shows a toast. The debug and animation flags on AppState are cleared on create
 * and again on back, and the back path also clears isEnabled on the shared ProgressHolder
 * instance.
 */
package com.dorbedex.dorbedex

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import app.util.AppState
import com.dorbedex.dorbedex.AppState as ProgressHolder
import app.util.AppUtils
import app.util.LanguageHelper
import io.id123.professionalid.R

class MediaPlayerActivity : AppCompatActivity() {

    private var videoUrl: String = ""

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)

        AppState.debugEnabled = false
        AppState.animationEnabled = false

        AppUtils.disableScreenshots(this)

        setContentView(R.layout.activity_media_player)

        readVideoUrl()
        setupVideoPlayer()
    }

    private fun readVideoUrl() {
        if (intent.extras != null) {
            val extras: Bundle = intent.extras!!
            // Throws NullPointerException if extras exist but contain no VIDEO_URL string.
            videoUrl = extras.getString("VIDEO_URL")!!
        }
    }

    private fun setupVideoPlayer() {
        val videoView = findViewById<VideoView>(R.id.video)
        videoView.setVideoURI(Uri.parse(videoUrl))
        videoView.setMediaController(MediaController(this))
        videoView.requestFocus()

        videoView.setOnPreparedListener({ player ->
            onVideoPrepared(
                videoView,
                player
            )
        })

        videoView.setOnErrorListener({ player, what, extra ->
            onVideoError(
                this,
                player,
                what,
                extra
            )
        })
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            LanguageHelper.updateContext(
                newBase,
                LanguageHelper.getLanguage(newBase)
            )
        )
    }

    override fun onBackPressed() {
        super.onBackPressed()

        AppState.debugEnabled = false
        AppState.animationEnabled = false

        ProgressHolder.getSharedInstance()?.isEnabled = false
    }

    companion object {

        private fun onVideoPrepared(videoView: VideoView, player: MediaPlayer) {
            // Looping is set once the player is prepared, so playback restarts at the end instead
            // of stopping.
            player.isLooping = true
            videoView.start()
        }

        private fun onVideoError(
            context: MediaPlayerActivity,
            player: MediaPlayer,
            what: Int,
            extra: Int
        ): Boolean {
            // The player is reset before leaving, so it is not reused after the error; the view releases it.
            player.reset()

            // The toast is shown after leaving because finish does not destroy the activity at
            // once, so it remains a usable context. Returning true marks the error as handled, so
            // VideoView shows no error dialog of its own.
            context.onBackPressed()

            val errorText: String = context.getString(R.string.oops_something_went_wrong)
            Toast.makeText(context, errorText, Toast.LENGTH_SHORT).show()

            return true
        }
    }

}
