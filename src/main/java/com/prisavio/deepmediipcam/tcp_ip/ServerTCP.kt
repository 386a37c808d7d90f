/*
 * Listens on a port, accepts a single incoming TCP connection, relays what it sends to a listener
 * by polling, and sends caller bytes back. setPort waits 1000 ms on the main looper before
 * initPort builds the pools and the server socket. A worker thread then binds, reports
 * getPortSetInit and blocks in accept. After accept, a scheduled task reads buffered input every
 * 20 ms. Any error or long silence reports disConnected and calls release, which stops both
 * executors, closes both sockets and resets the counters so setPort can start over.
 */
package com.prisavio.deepmediipcam.tcp_ip

import android.os.Handler
import android.os.Looper
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class ServerTCP {

    interface ServerTCPListener {
        fun getPortSetInit(port: Int)
        fun getByteArray(data: ByteArray)
        fun connecting()
        fun disConnected(e: String)
    }

    var socket: Socket? = null
    var serverSocket: ServerSocket? = null
    private var executors: ExecutorService? = null
    var repeatExecutor: ScheduledExecutorService? = null
    var mListener: ServerTCPListener? = null
    /**
     * Counts empty polls in a row. It is reset to 0 whenever data arrives and by release.
     */
    var delayCount = 0
    /**
     * Turns true on the first poll that finds data, so connecting fires once per connection, after
     * data arrives rather than at accept.
     */
    var connected = false
    fun setOnServerTCPListener(listener: ServerTCPListener) {
        mListener = listener
    }

    fun setPort(port: Int) {
        Handler(Looper.getMainLooper()).postDelayed({ initPort(port) }, 1000)
    }

    /**
     * Uses the pool from initPort, so nothing is sent before setPort's delayed start or after
     * release. Errors report disConnected with the exception text.
     */
    fun write(byteArray: ByteArray) {
        executors?.execute {
            try {
                socket?.let { so ->
                    if (so.isConnected) {
                        val output = so.getOutputStream()
                        output.write(byteArray, 0, byteArray.size)
                    }
                }

            } catch (e: Exception) {
                mListener?.disConnected(e.toString())
                release()
            }
        }
    }

    /**
     * The scheduler is stopped first so no further poll ticks run. Closing serverSocket makes a
     * pending accept throw into initPort's catch.
     */
    fun release() {
        repeatExecutor?.shutdownNow()
        serverSocket?.close()
        executors?.shutdownNow()
        socket?.close()

        repeatExecutor = null
        serverSocket = null
        executors = null
        socket = null
        delayCount = 0
        connected = false
    }

    private fun initPort(port: Int) {
        executors = Executors.newFixedThreadPool(10)
        repeatExecutor = Executors.newSingleThreadScheduledExecutor()
        serverSocket = ServerSocket()
        executors?.execute {
            serverSocket?.let { serverSo ->
                try {
                    serverSo.bind(InetSocketAddress(port))
                    mListener?.getPortSetInit(port)
                    socket = serverSo.accept()
                    socket?.let { so ->
                        if (so.isConnected) {
                            val input = so.getInputStream()
                            // Polls the input every 20 ms; gives up after more than 50 empty polls.
                            repeatExecutor?.scheduleAtFixedRate({
                                try {
                                    val available = input.available()
                                    if (available > 0) {
                                        // The buffer holds exactly the number of bytes reported
                                        // available, so each delivery is one poll's worth of data.
                                        val sockData = ByteArray(available)
                                        input.read(sockData)
                                        mListener?.getByteArray(sockData)
                                        if (!connected) {
                                            mListener?.connecting()
                                            connected =  true
                                        }
                                        delayCount = 0
                                    } else {
                                        delayCount++
                                        if (delayCount > 50) {
                                            mListener?.disConnected("fail to connection")
                                            release()
                                        }
                                    }
                                } catch (e: Exception) {
                                    mListener?.disConnected(e.toString())
                                    release()
                                }
                            }, 0, 20, TimeUnit.MILLISECONDS)
                        }
                    }
                } catch (e: Exception) {
                    mListener?.disConnected(e.toString())
                    release()
                }
            }
        }

    }
}
