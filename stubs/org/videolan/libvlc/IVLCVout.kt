// Stand-in for libVLC's player (org.videolan.libvlc): the video output takes its view and draws nothing.
package org.videolan.libvlc

import android.view.TextureView

interface IVLCVout {
    fun setVideoView(textureView: TextureView)
    fun attachViews()
    fun detachViews()
}
