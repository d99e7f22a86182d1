package callbacks

import androidx.datastore.preferences.protobuf.f_2

/** The outcome of a channel message; kind 4 reports an error through [f_2.v]. */
class Sink2(@JvmField val kind: Int) {
    /** A null [code] is success. */
    fun accept(code: String?, message: String?, details: Any?) {
        // A non-null code is an error, and the message and details go with it.
        if (code != null) f_2.v(code, message, details)
    }
}
