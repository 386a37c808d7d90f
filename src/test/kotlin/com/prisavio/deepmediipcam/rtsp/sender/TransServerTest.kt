/*
 * Holds helpers shared by the package's tests, then one test that walks TransServer through its
 * states. The test changes the port after start and expects an empty handoff within 7 s. Next it
 * expects an empty handoff for a rejected loopback client, whose connection is then closed. After
 * all IPs are allowed, the server must hand over exactly one real socket. The listener wraps each
 * handoff in an Optional, because a queue cannot hold the null socket.
 */
package com.prisavio.deepmediipcam.rtsp.sender

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import java.net.ConnectException
import java.net.ServerSocket
import java.net.Socket
import java.util.Optional
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Binding port 0 lets the OS choose an unused port; the socket is closed before the number is
 * returned.
 */
fun freePort(): Int = ServerSocket(0).use { it.localPort }

fun connectWhenListening(port: Int): Socket {
    // Tries 50 times, 100 ms apart, so it waits about 5 s for the server to bind before giving up.
    repeat(50) {
        try {
            return Socket("127.0.0.1", port)
        } catch (e: ConnectException) {
            Thread.sleep(100)
        }
    }
    throw ConnectException("nothing listens on $port")
}

/** Runs [step] every 50 ms until [done], for 5 s at most. */
fun waitUntil(done: () -> Boolean, step: () -> Unit = {}) {
    val deadline = System.currentTimeMillis() + 5000
    while (!done() && System.currentTimeMillis() < deadline) {
        step()
        Thread.sleep(50)
    }
}

class TransServerTest {

    @Test
    fun `times out, moves to a new port, closes a loopback client, then hands one once all IPs are allowed`() {
        val handed = LinkedBlockingQueue<Optional<Socket>>()
        val server = TransServer()
        server.setOnServerListener(object : TransServer.TransServerListener {
            override fun socketDiliver(socket: Socket?) {
                handed.add(Optional.ofNullable(socket))
            }
        })
        val firstPort = freePort()
        val secondPort = freePort()
        server.setPort(firstPort)
        server.start()
        try {
            server.setPort(secondPort)
            // The empty handoff must arrive within 7 s; the test name calls this a timeout.
            assertFalse(handed.poll(7, TimeUnit.SECONDS)!!.isPresent)
            connectWhenListening(secondPort).use { rejected ->
                assertFalse(handed.poll(5, TimeUnit.SECONDS)!!.isPresent)
                // A read of -1 shows the server closed the rejected connection.
                assertEquals(-1, rejected.getInputStream().read())
            }
            server.setAllIpsAllowed(true)
            connectWhenListening(secondPort).use { viewer ->
                val socket = handed.poll(5, TimeUnit.SECONDS)!!.get()
                // The handed socket's remote port equals the client's local port, so it is this
                // very connection.
                assertEquals(viewer.localPort, socket.port)
                socket.close()
            }
            // Checks that no second handoff follows.
            assertNull(handed.poll(300, TimeUnit.MILLISECONDS))
        } finally {
            server.release()
        }
    }
}
