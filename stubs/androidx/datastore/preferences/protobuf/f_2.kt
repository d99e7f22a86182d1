// Stand-in for a library's internal error reporter (obfuscated name): logs a channel error.
package androidx.datastore.preferences.protobuf

import android.util.Log

object f_2 {
    @JvmStatic
    fun v(code: String, message: String?, details: Any?) {
        Log.e("f_2", "$code: $message $details")
    }
}
