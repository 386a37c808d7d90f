// Stand-in for libVLC's player (org.videolan.libvlc): its native libraries do not load on the JVM.
// It takes the context and options that LibRTSP hands it; it renders nothing.
package org.videolan.libvlc

import android.content.Context

class LibVLC(context: Context, options: ArrayList<String>) {
    // The stand-in holds no native instance, so there is nothing to free.
    fun release() {}
}
