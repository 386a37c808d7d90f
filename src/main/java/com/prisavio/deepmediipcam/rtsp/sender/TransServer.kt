/*
 * Serves one client connection at a time by polling a ServerSocket from a single scheduled thread
 * and passing each accept result to mListener. start() binds the port and runs the accept task
 * every 100 ms. Each run either hands over an allowed socket, or reports null after a timeout, a
 * rejected address or an I/O error. An accepted socket stops the polling, so start() must be
 * called again for the next client.
 */
package com.prisavio.deepmediipcam.rtsp.sender

import java.io.IOException
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

class TransServer {
    var mListener : TransServerListener? = null

    private var server : ServerSocket? = null
    private var executors: ScheduledExecutorService? = null

    /**
     * Volatile because the setters run on the caller's thread while the accept task reads these
     * values on the executor thread.
     */
    @Volatile
    private var port = 8080
    @Volatile
    private var allIpsAllowed = false

    fun setOnServerListener(listener: TransServerListener) {
        mListener = listener
    }

    fun start() {
        server=null
        // Accept blocks for at most 5 s, then throws SocketTimeoutException, which reports null
        // and lets the task check for a port change.
        server=ServerSocket(port).apply { soTimeout=5000 }
        val task=Runnable{
            try {
                server?.accept()?.also {
                    socket ->
                    // Only clients on the local network are accepted unless all IPs are allowed
                    if(allIpsAllowed||socket.inetAddress.isSiteLocalAddress) {
                        mListener?.socketDiliver(socket)
                        // Stops further scheduled runs, so only the first allowed client is
                        // delivered.
                        executors?.shutdownNow()
                    }
                    else{
                        socket.close()
                        // A rejected client is reported the same way as a timeout.
                        mListener?.socketDiliver(null)
                    }
                }
            }catch (ste: SocketTimeoutException){
                mListener?.socketDiliver(null)
            }catch (ioe: IOException){
                ioe.printStackTrace()
                mListener?.socketDiliver(null)
            }
            // Reopen the server socket when the port has been changed
            if(port!=server?.localPort){
                try {
                    server?.close()
                    server= ServerSocket(port).apply { soTimeout=5000 }
                }catch(ioe:IOException){
                    ioe.printStackTrace()
                }
            }
        }
        executors= Executors.newScheduledThreadPool(1)
        // With one thread, runs never overlap, and a run that blocks past 100 ms delays the next
        // one.
        executors?.scheduleAtFixedRate(task, 0, 100, TimeUnit.MILLISECONDS)
    }

    fun release() {
        // Closing the socket makes a blocked accept throw, which reports null.
        server?.close()
        executors?.apply {
            shutdown()
            if (!awaitTermination(1000, TimeUnit.MILLISECONDS)){
                shutdownNow()
            }
        }
        server=null
        executors=null
    }

    fun setPort(portNum: Int){
        port=portNum
    }

    fun setAllIpsAllowed(allowAll : Boolean){
        allIpsAllowed=allowAll
    }
    interface TransServerListener {
        fun socketDiliver(socket: Socket?)
    }
}
