package com.prisavio.deepmediipcam.rtsp.receiver

import android.graphics.Bitmap
import android.os.Looper
import android.view.TextureView
import com.prisavio.deepmediipcam.rtsp.sender.TransServer
import com.prisavio.deepmediipcam.rtsp.sender.TransSocket
import com.prisavio.deepmediipcam.rtsp.sender.freePort
import com.prisavio.deepmediipcam.rtsp.sender.waitUntil
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.net.Socket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LibRTSPTest {

    @Test
    fun `views the MJPEG stream of this machine and releases the player when it ends`() {
        val port = freePort()
        val server = TransServer()
        server.setPort(port)
        // TransServerTest shows that without this the server closes a loopback client instead of
        // handing it on.
        server.setAllIpsAllowed(true)
        server.setOnServerListener(object : TransServer.TransServerListener {
            override fun socketDiliver(socket: Socket?) = TransSocket.soketInit(socket)
        })
        server.start()
        val context = RuntimeEnvironment.getApplication()
        val viewer = LibRTSP(context, TextureView(context), "http://127.0.0.1:$port/")
        // getDeclaredField throws NoSuchFieldException if the field is renamed, so this line ties
        // the test to that private name.
        val player = LibRTSP::class.java.getDeclaredField("mMediaPlayer").apply { isAccessible = true }
        val mainLooper = shadowOf(Looper.getMainLooper())
        // Runs main-looper work that falls due within the next second before the player field is
        // checked.
        mainLooper.idleFor(Duration.ofSeconds(1))
        assertNotNull(player.get(viewer))

        val frame = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)
        // Counts the lines logged under this tag as it stands, so progress is measured by the
        // viewer's own logging.
        val logged = { ShadowLog.getLogsForTag("2221212121").size }
        // Each step pushes one frame and then drains the main looper, where the player's events
        // are delivered.
        waitUntil({ logged() >= 3 }) {
            TransSocket.getFrame(frame)
            mainLooper.idle()
        }
        // waitUntil just stops after 5 s without failing, so the condition is asserted again here.
        assertTrue(logged() >= 3)

        // Ending the stream lets the player's reader hit end of stream and post EndReached, which
        // should make the viewer drop its player.
        TransSocket.soketInit(null)
        waitUntil({ player.get(viewer) == null }) { mainLooper.idle() }
        assertNull(player.get(viewer))
        server.release()
    }
}
