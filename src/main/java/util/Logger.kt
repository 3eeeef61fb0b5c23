/*
 * Sends messages to the debug log only when the build type, lower-cased, is anything other than
 * "release".
 */
package util

import android.util.Log
import net.lordenix.payments.BuildConfig

object Logger {
    fun log(tag: String, msg: String) {
        if (isDebugBuild()) {
            Log.d(tag, msg)
        }
    }
    fun isDebugBuild() = BuildConfig.BUILD_TYPE.lowercase() != "release"
}
