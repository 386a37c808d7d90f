/*
 * Pairs ServerTCP and ClientTCP on loopback and records every listener callback as a string. Each
 * test waits for the strings it expects to appear. serveAndConnect sets the server port and runs
 * the main looper for a second. It then waits for the port event, connects the client and waits
 * for its connecting event. The tests cover: bytes both ways; a connect with no listener; a client
 * that never writes and is dropped; and a port that is already bound. Both ends are released after
 * every test.
 */
package com.prisavio.deepmediipcam.tcp_ip

import android.os.Looper
import com.prisavio.deepmediipcam.rtsp.sender.freePort
import com.prisavio.deepmediipcam.rtsp.sender.waitUntil
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class TcpChannelTest {
    /**
     * Callbacks may come from the classes' own threads while the test thread reads, so a
     * copy-on-write list avoids concurrent modification.
     */
    private val events = CopyOnWriteArrayList<String>()
    private val server = ServerTCP()
    private val client = ClientTCP()

    /**
     * Listeners are set when the test object is built, before any port or connect call.
     */
    init {
        server.setOnServerTCPListener(object : ServerTCP.ServerTCPListener {
            override fun getPortSetInit(port: Int) { events += "server port $port" }
            override fun getByteArray(data: ByteArray) { events += "server got ${String(data)}" }
            override fun connecting() { events += "server connecting" }
            override fun disConnected(e: String) { events += "server ended: $e" }
        })
        client.setOnClientTCPListener(object : ClientTCP.ClientTCPListener {
            override fun getByteArray(data: ByteArray) { events += "client got ${String(data)}" }
            override fun getSearchPortFail() { events += "client search fail" }
            override fun connecting() { events += "client connecting" }
            override fun disConnected() { events += "client ended" }
        })
    }

    private fun await(event: String, act: () -> Unit = {}) {
        waitUntil({ event in events }, act)
        // waitUntil does not fail on timeout, so this assert fails with the list of events
        // actually seen.
        assertTrue("no '$event' in $events", event in events)
    }

    private fun serveAndConnect() {
        val port = freePort()
        server.setPort(port)
        // Runs main-looper work due within the next second before waiting for the port event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        await("server port $port")
        client.connect("127.0.0.1", port)
        await("client connecting")
    }

    @After
    fun release() {
        // The client is released before the server; the tests share no state, because JUnit builds
        // a new instance for each one.
        client.release()
        server.release()
    }

    @Test
    fun `bytes go both ways between ServerTCP and ClientTCP`() {
        serveAndConnect()
        client.write("ping".toByteArray())
        await("server got ping")
        // Only requires that the server's connecting event has come by the time data arrived, not
        // its order.
        await("server connecting")
        server.write("pong".toByteArray())
        await("client got pong")
    }

    @Test
    fun `a client where nothing listens gets getSearchPortFail`() {
        client.connect("127.0.0.1", freePort())
        await("client search fail")
    }

    @Test
    fun `a silent client is dropped, and the client is told`() {
        serveAndConnect()
        // The client never writes, and the test expects the server to end with this exact message
        // and the client to get disConnected.
        await("server ended: fail to connection")
        await("client ended")
    }

    @Test
    fun `a port already in use ends ServerTCP with disConnected`() {
        ServerSocket(0).use { taken ->
            server.setPort(taken.localPort)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // Waits for any event while the port is still held by the other socket.
            waitUntil({ events.isNotEmpty() })
        }
        // single() fails unless exactly one event came, so no port event may come before the
        // BindException report.
        assertTrue("$events", events.single().startsWith("server ended: java.net.BindException"))
    }
}
