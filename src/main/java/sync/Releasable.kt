package sync

/** What waiters block on until the release is done (caller's). */
interface Releasable {
    /**
     * Unblocks the waiters.
     */
    fun release()
}
