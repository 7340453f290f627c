/*
 * Fails a new-instance callback with an error; failConnection first wraps its code, message and
 * details in a PigeonException.
 */
package support

import app.webview.PigeonException

/** Fails the callback of a new-instance message. */
object ReplyHelpers {
    @JvmStatic
    fun failWith(error: Throwable, typeName: String, callback: (Result<Unit>) -> Unit) {
        callback(Result.failure(error))
    }

    @JvmStatic
    fun failConnection(code: String, message: String, details: String, typeName: String, callback: (Result<Unit>) -> Unit) {
        failWith(PigeonException(code, message, details), typeName, callback)
    }
}
