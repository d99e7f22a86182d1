/*
 * Abstractions over DRM: a provider acquires a handle for a scheme UUID, FrameworkDrm wraps the
 * platform MediaDrm, and DrmUnsupportedException carries a message.
 */
package drm

import android.media.MediaDrm
import java.util.UUID

interface MediaDrmProvider {
    fun acquire(uuid: UUID): MediaDrmHandle
}

interface MediaDrmHandle

/** The platform's DRM for [uuid]. */
class FrameworkDrm(uuid: UUID) : MediaDrmHandle {
    @JvmField
    val mediaDrm = MediaDrm(uuid)
}

class DrmUnsupportedException(message: String?) : Exception(message)
