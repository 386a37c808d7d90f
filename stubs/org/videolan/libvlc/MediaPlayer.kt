// Stand-in for libVLC's player (org.videolan.libvlc): play() reads the media's location (file:, http:)
// block by block on a background thread and reports each block as TimeChanged, then EndReached,
// on the main looper. It decodes and renders nothing.
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import android.view.TextureView
import java.io.IOException
import java.io.InputStream
import java.net.URL
import kotlin.concurrent.thread

class MediaPlayer(libVLC: LibVLC) {

    /**
     * Only two event types exist here, unlike libVLC's MediaPlayer.Event, which also has Playing,
     * Stopped, EncounteredError and more.
     */
    class Event(val type: Int) {
        companion object {
            const val EndReached = 1
            const val TimeChanged = 2
        }
    }

    interface EventListener {
        fun onEvent(event: Event?)
    }

    var media: Media? = null
    val vlcVout: IVLCVout = object : IVLCVout {
        override fun setVideoView(textureView: TextureView) {}
        override fun attachViews() {}
        override fun detachViews() {}
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: EventListener? = null
    @Volatile
    private var reader: Thread? = null
    @Volatile
    private var input: InputStream? = null

    fun setEventListener(listener: EventListener?) {
        this.listener = listener
    }

    fun play() {
        val location = media?.uri ?: return
        stop()
        val reading = thread(start = false, isDaemon = true) {
            val self = Thread.currentThread()
            val stream = try {
                URL(location.toString()).openStream()
            } catch (e: IOException) {
                return@thread
            }
            input = stream
            try {
                val block = ByteArray(8192)
                // TimeChanged is posted for each block read rather than from a playback clock as
                // in libVLC, so its count only tracks bytes received.
                while (reader === self && stream.read(block) >= 0) post(self, Event.TimeChanged)
            } catch (e: IOException) {
                // A broken stream ends like a finished one.
            } finally {
                stream.close()
            }
            post(self, Event.EndReached)
        }
        reader = reading
        reading.start()
    }

    fun stop() {
        reader = null
        input?.close()
        input = null
    }

    fun release() {
        stop()
        listener = null
    }

    // Events of a reading that stop() has ended are dropped.
    private fun post(source: Thread, type: Int) {
        mainHandler.post { if (reader === source) listener?.onEvent(Event(type)) }
    }
}
