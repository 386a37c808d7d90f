/*
 * Sends CONNECTIVITY_ACTION through the Robolectric application and drains the main looper, where
 * the broadcast is delivered. It expects ConnectivityChangeReceiver's static changed flag to be
 * set, so the receiver must be registered in the manifest Robolectric reads.
 */
package com.prisavio.deepmediipcam.rtsp.sender

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectivityChangeReceiverTest {

    @Test
    fun `a connectivity broadcast reaches the receiver the manifest registers`() {
        // The flag is reset first, so that a true value can only come from this broadcast.
        ConnectivityChangeReceiver.changed = false
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ConnectivityChangeReceiver.changed)
    }
}
