// Stand-in for the message builder of the shaded protobuf runtime, under its obfuscated name (u_2);
// the real builder keeps these members protected. Any is kotlin.Any: this package has its own.
package com.google.crypto.tink.shaded.protobuf

/** A message builder: [b] is the message; [e] starts an edit, copying a message already handed out by [b()]. */
open class u_2(@JvmField var b: kotlin.Any, private val copy: (kotlin.Any) -> kotlin.Any) {
    private var built = false

    fun e() {
        if (built) {
            b = copy(b)
            built = false
        }
    }

    fun b(): kotlin.Any {
        built = true
        return b
    }
}
