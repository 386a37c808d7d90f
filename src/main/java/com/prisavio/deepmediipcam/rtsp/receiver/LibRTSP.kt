/*
 * Plays the stream at mediaPath into the given TextureView through LibVLC. Construction schedules
 * player creation one second later on the main looper, so both player fields stay null until then.
 * The listener logs time changes and, at end of playback, releases the player and LibVLC.
 */
package com.prisavio.deepmediipcam.rtsp.receiver

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import android.widget.Toast
import org.videolan.libvlc.IVLCVout
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

class LibRTSP(private val context: Context,private val mTextureView: TextureView,private val mediaPath: String){

    private var mMediaPlayer: MediaPlayer? = null
    private var mLibVLC: LibVLC? = null

    init {
        createPlayer()
    }

    private fun createPlayer() {
        // The posted block runs on the UI thread whichever thread builds this object; any
        // exception inside it only shows a toast.
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                val options = ArrayList<String>()
                options.add("--aout=opensles")
                options.add("--audio-time-stretch") // time stretching
                options.add("-vvv") // verbosity
                val libvlc = LibVLC(context, options)
                mLibVLC = libvlc
                mMediaPlayer = MediaPlayer(libvlc).also {

                    it.setEventListener(playerListener)

                    val vout: IVLCVout = it.vlcVout
                    vout.setVideoView(mTextureView)
                    vout.attachViews()

                    it.media = Media(libvlc, Uri.parse(mediaPath))
                    it.play()
                }

            } catch (e: Exception) {
                Toast.makeText(context, "Error creating player!", Toast.LENGTH_LONG).show()

            }
        }, 1000L)
    }

    private fun releasePlayer() {
        if (mMediaPlayer != null) {
            // Teardown order is stop, detach the view, release the player, then release the LibVLC
            // instance it was built from.
            mMediaPlayer!!.stop()
            val vout: IVLCVout = mMediaPlayer!!.vlcVout
            vout.detachViews()
            mMediaPlayer!!.release()
            mLibVLC?.release()
        }
        // The null references make later release calls do nothing.
        mMediaPlayer = null
        mLibVLC = null
    }

    /**
     * Although declared after init, this is read only by the posted block, which runs a second
     * after construction.
     */
    private val playerListener = object : MediaPlayer.EventListener {

        override fun onEvent(event: MediaPlayer.Event?) {
            when (event!!.type) {
                MediaPlayer.Event.EndReached -> {
                    releasePlayer()
                }
                MediaPlayer.Event.TimeChanged -> {
                    Log.e("2221212121",System.currentTimeMillis().toString())
                }
            }
        }

    }
}
