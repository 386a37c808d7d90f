package com.prisavio.deepmediipcam.rtsp.sender

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Sets the shared companion flag changed to true on every broadcast it receives, whatever the
 * intent carries.
 */
class ConnectivityChangeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        changed = true
    }

    companion object {
        var changed = false
    }

}
