package webview

import java.util.IdentityHashMap

/** Identifiers for the instances that cross the message channel. */
class Manager {
    /**
     * Keyed by identity, so equal but distinct objects get separate identifiers.
     */
    private val identifiers = IdentityHashMap<Any, Long>()
    private val instances = HashMap<Long, Any>()

    fun containsInstance(instance: Any?): Boolean = identifiers.containsKey(instance)

    /** The instance's identifier; an instance without one gets the next. */
    fun addInstance(instance: Any): Long = identifiers.getOrPut(instance) {
        // Taken before the insert, so the first instance gets 0.
        identifiers.size.toLong().also { instances[it] = instance }
    }

    fun getInstance(identifier: Long): Any? = instances[identifier]
}
