// Stand-in for the protobuf runtime that a library shades under obfuscated names: the message
// builder (u_2), the byte string (i), the extension registry (o) and the invalid-proto exception (C_2).
package com.google.crypto.tink.shaded.protobuf

import java.io.IOException

/** A message builder: [b] is the message; [e] starts an edit, copying a message already handed out by [b()]. */
open class u_2(@JvmField var b: Any, private val copy: (Any) -> Any) {
    private var built = false

    fun e() {
        if (built) {
            b = copy(b)
            built = false
        }
    }

    fun b(): Any {
        built = true
        return b
    }
}

class i private constructor(private val bytes: ByteArray) {
    fun size(): Int = bytes.size

    fun f(): ByteArray = bytes.clone()

    companion object {
        @JvmStatic
        fun d(bytes: ByteArray, offset: Int, length: Int): i = i(bytes.copyOfRange(offset, offset + length))
    }
}

class o private constructor() {
    companion object {
        private val EMPTY = o()

        @JvmStatic
        fun a(): o = EMPTY
    }
}

/** Bytes that are not a valid protocol buffer. */
class C_2(message: String?) : IOException(message)
