/*
 * Plain data for a media queue. A QueueEntry joins a media id with its display metadata and
 * request URI, and every metadata field is optional. QueueState reports only the item count.
 */
package media

import android.net.Uri
import android.os.Bundle

class QueueEntry(
    @JvmField val mediaId: String,
    @JvmField val metadata: EntryMetadata,
    @JvmField val request: EntryRequest,
)

class EntryMetadata(
    @JvmField val title: CharSequence? = null,
    @JvmField val subtitle: CharSequence? = null,
    @JvmField val artist: CharSequence? = null,
    @JvmField val description: CharSequence? = null,
    @JvmField val artworkUri: Uri? = null,
    @JvmField val extras: Bundle? = null,
    @JvmField val mediaType: Int? = null,
    @JvmField val folderType: Int? = null,
)

class EntryRequest(@JvmField val mediaUri: Uri?)

class QueueState(private val count: Int) {
    fun itemCount(): Int = count
}
