// Stand-in for libVLC's player (org.videolan.libvlc): a media is the location that play() reads.
package org.videolan.libvlc

import android.net.Uri

class Media(libVLC: LibVLC, val uri: Uri)
