package stubs

import drm.MediaDrmHandle

/** The handle of no DRM. */
class NoOp(@JvmField val kind: Int) : MediaDrmHandle
