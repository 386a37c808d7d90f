/*
 * readLineCrLf reads a stream one byte at a time up to CRLF and fails at end of stream. The test
 * feeds TransSocket frames from a 720x1280 bitmap. The first viewer has already disconnected, so
 * those writes fail. The test then checks that a second accepted socket still gets the full
 * HTTP/1.0 multipart header, one JPEG part scaled to 180x320, the closing boundary, and end of
 * stream after soketInit(null).
 */
package com.prisavio.deepmediipcam.rtsp.sender

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.io.InputStream
import java.net.ServerSocket
import java.net.Socket

fun InputStream.readLineCrLf(): String {
    val line = StringBuilder()
    // check throws IllegalStateException on -1, and each byte becomes one char, so only ASCII
    // lines read correctly.
    while (!line.endsWith("\r\n")) line.append(read().also { check(it >= 0) }.toChar())
    return line.removeSuffix("\r\n").toString()
}

@RunWith(RobolectricTestRunner::class)
class TransSocketTest {

    @Test
    fun `the viewer gets the multipart header, then a 180x320 JPEG part, then the end`() {
        val frame = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888)
        ServerSocket(0).use { server ->
            // A viewer that has left makes the writes fail; the next viewer must still get frames.
            Socket("127.0.0.1", server.localPort).close()
            // accept returns a socket whose peer has already closed.
            TransSocket.soketInit(server.accept())
            repeat(10) { TransSocket.getFrame(frame); Thread.sleep(50) }

            Socket("127.0.0.1", server.localPort).use { viewer ->
                viewer.soTimeout = 5000
                val input = DataInputStream(viewer.getInputStream())
                // The viewer connected before accept, so accept returns the viewer's connection.
                TransSocket.soketInit(server.accept())
                // Collects every header line up to the first boundary line, which is consumed but
                // not kept.
                val header = generateSequence { input.readLineCrLf() }.takeWhile { it != "--CameraServeDataBoundary" }.toList()
                assertEquals("HTTP/1.0 200 OK", header.first())
                assertTrue(header.contains("Content-Type: multipart/x-mixed-replace; boundary=CameraServeDataBoundary"))

                // Keeps pushing frames until the viewer has bytes to read, because the first frame
                // may be written before the header is read.
                waitUntil({ input.available() > 0 }) { TransSocket.getFrame(frame) }
                assertEquals("Content-type: image/jpeg", input.readLineCrLf())
                val length = input.readLineCrLf().removePrefix("Content-Length: ").toInt()
                assertEquals("", input.readLineCrLf())
                // readFully blocks until exactly Content-Length bytes arrive, so the CRLF check
                // after it lines up.
                val jpeg = ByteArray(length).also { input.readFully(it) }
                assertEquals("", input.readLineCrLf())
                assertEquals("--CameraServeDataBoundary", input.readLineCrLf())
                val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
                // 720 / 4 = 180 and 1280 / 4 = 320, so the part is the frame scaled to a quarter
                // on each side.
                assertEquals(180, decoded.width)
                assertEquals(320, decoded.height)

                TransSocket.soketInit(null)
                // Reads until -1, so the test ends only once TransSocket closes the connection.
                while (input.read() >= 0) {}
            }
        }
    }
}
