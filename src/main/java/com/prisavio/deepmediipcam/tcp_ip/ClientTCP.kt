/*
 * Opens one outgoing TCP connection, passes what the peer sends to a listener, and sends caller
 * bytes back. connect makes a fresh socket and runs both the connect and the read loop on a new
 * thread pool, which write then reuses. A failed connect reports getSearchPortFail. Read or write
 * errors report disConnected and call release, which clears the flag, stops the pool and closes
 * the socket.
 */
package com.prisavio.deepmediipcam.tcp_ip

import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ClientTCP {
    interface ClientTCPListener {
        fun getByteArray(data: ByteArray)
        fun getSearchPortFail()
        fun connecting()
        fun disConnected()
    }

    private var socket: Socket? = null
    private var executors: ExecutorService? = null

    private var mListener: ClientTCPListener? = null
    /**
     * The read loop sets this after reporting connecting, and release clears it. While it is true,
     * the loop reads even when nothing is buffered, so read blocks until data arrives.
     */
    var connected = false
    fun setOnClientTCPListener(listener: ClientTCPListener) {
        mListener = listener
    }

    fun isConnected(): Boolean? {
        return socket?.isConnected
    }

    fun connect(mAddr: String, port: Int) {
        socket = Socket()
        socket?.let { soc ->
            if (!soc.isBound) {
                executors = Executors.newFixedThreadPool(33)
                executors?.execute {
                    try {
                        soc.connect(InetSocketAddress(mAddr, port))
                    } catch (e: Exception) {
                        mListener?.getSearchPortFail()
                    }
                    try {
                        if (soc.isConnected) {
                            val input = soc.getInputStream()
                            try {
                                // Once connecting has fired, waits for data; the peer closing
                                // the connection (read gives -1) fails the loop like an error.
                                while (true) {
                                    val available = input.available()
                                    if (available > 0 || connected) {
                                        // With 100 bytes buffered the array is 8192 long, while a
                                        // 20000-byte backlog gets a 20000-byte array. copyOf then
                                        // trims the result to the count actually read, such as
                                        // 100.
                                        val sockData = ByteArray(maxOf(available, 8192))
                                        val read = input.read(sockData)
                                        if (read < 0) throw EOFException()
                                        mListener?.getByteArray(sockData.copyOf(read))
                                    }
                                    if (!connected) {
                                        mListener?.connecting()
                                        connected = true
                                    }
                                }
                            } catch (e: Exception) {
                                mListener?.disConnected()
                                release()
                            }
                        }
                    } catch (e: Exception) {
                        mListener?.disConnected()
                        release()
                    }

                }
            }
        }
    }

    /**
     * Runs on the pool made by connect, so before connect or after release the bytes are dropped.
     * A write error reports disConnected and releases.
     */
    fun write(byteArray: ByteArray) {
        executors?.execute {
            try {
                socket?.let { soc ->
                    if (soc.isConnected) {
                        val output = soc.getOutputStream()
                        output.write(byteArray)
                        output.flush()
                    }
                }
            } catch (e: Exception) {
                mListener?.disConnected()
                release()
            }
        }
    }

    /**
     * Closing the socket makes a read blocked in connect's loop throw, so that loop also reports
     * disConnected and calls release again.
     */
    fun release() {
        connected = false
        executors?.shutdownNow()
        socket?.close()
        executors = null
        socket = null
    }
}
