/*
 * Streams bitmaps to one socket as an HTTP multipart/x-mixed-replace response of JPEG parts.
 * soketInit with an open socket calls connect, which writes the response header on a pool thread
 * and only then sets stream and initState. After that, each getFrame queues at most one frame at a
 * time, and the frame is scaled, compressed and written as a single part. Passing null tears the
 * stream down through release and shutdown.
 */
package com.prisavio.deepmediipcam.rtsp.sender

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object TransSocket {
    private const val boundary: String = "CameraServeDataBoundary"
    /**
     * The header ends with the first boundary line, so the first frame part can follow it
     * directly.
     */
    private const val initString: String = "HTTP/1.0 200 OK\r\n" +
            "Server: CameraServe\r\n" +
            "Connection: close\r\n" +
            "Max-Age: 0\r\n" +
            "Expires: 0\r\n" +
            "Cache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0\r\n" +
            "Pragma: no-cache\r\n" +
            "Content-Type: multipart/x-mixed-replace; boundary=${boundary}\r\n" +
            "\r\n" +
            "--${boundary}\r\n"
    /**
     * The leading CRLF ends the JPEG body, and the boundary opens the next part.
     */
    private const val endBoundary: String = "\r\n--${boundary}\r\n"
    /**
     * The byte count is appended per frame; a 12000-byte JPEG yields "Content-Length: 12000"
     * followed by a blank line.
     */
    private const val contents: String  = "Content-type: image/jpeg\r\n" +
            "Content-Length: "
    private var executors: ExecutorService?  = null
    private var frameExecutors: ExecutorService?  = null

    /**
     * True only after the header has been written; frames offered before that are dropped.
     */
    private var initState :Boolean = false
    /**
     * Cleared when a frame is queued and set again in the finally block, so frames arriving
     * meanwhile are skipped.
     */
    private var putFrame: Boolean = true
    private var stream: DataOutputStream?   = null
    private val byteStream: ByteArrayOutputStream  = ByteArrayOutputStream()
    /**
     * Null only tears down. A closed socket is torn down and then passed to connect. An open
     * socket goes straight to connect without stopping earlier pools.
     */
    fun soketInit(socket: Socket?){
        socket?.also {
            if(it.isClosed){
                release()
                shutdown()
                connect(it)
            }
            else{
                connect(it)
            }
        }?:run{
            release()
            shutdown()
        }
    }

    fun getFrame(bitmap: Bitmap){
        // Skip frames while the previous one is still being sent
        if(initState&&putFrame) {
            putFrame = false
            frameExecutors?.execute{
                // A failed write (the viewer has left) must not leave a frame in flight for good
                try {
                    // The output is always 180 by 320, whatever the source aspect ratio.
                    val scaled: Bitmap = Bitmap.createScaledBitmap(bitmap, 180, 320, false)
                    scaled.compress(Bitmap.CompressFormat.JPEG, 100, byteStream)
                    val bytes: ByteArray = byteStream.toByteArray()
                    (contents+"${bytes.size}\r\n\r\n").toByteArray().plus(bytes).plus(endBoundary.toByteArray()).also{
                        stream?.write(it)
                    }
                } finally {
                    putFrame = true
                    // The shared buffer is emptied here so that the next frame's toByteArray holds
                    // only its own JPEG.
                    byteStream.reset()
                }
            }

        }
    }

    fun release(){
        // Set false first so that getFrame stops queuing frames while the pools wind down.
        initState =false
        stream?.close()
        executors?.apply {
            shutdown()
            if(!awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                shutdownNow()
            }
        }
        frameExecutors?.apply {
            shutdown()
            if(!awaitTermination(1000, TimeUnit.MILLISECONDS)) {
                shutdownNow()
            }
        }
    }

    private fun connect(socket: Socket) {
        // The header write runs off the caller's thread, so soketInit returns before it is sent.
        val service: ExecutorService = Executors.newFixedThreadPool(10)
        service.execute{
            val out = DataOutputStream(socket.getOutputStream())
            initString.toByteArray().also {
                out.write(it)
                out.flush()
                initState = true
                stream=out
            }
        }
        executors = service
        frameExecutors=Executors.newFixedThreadPool(10)
    }

    /**
     * Unlike release, this interrupts the pools at once without waiting.
     */
    fun shutdown(){
        executors?.shutdownNow()
        frameExecutors?.shutdownNow()
        stream?.close()
        initState =false
    }
}
