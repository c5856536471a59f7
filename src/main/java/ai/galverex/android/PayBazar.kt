/*
 * Sends a payload by HTTP POST to a configurable purchase URL on a background thread, then reports
 * the response's boolean valid field, or any failure, to a delegate on the main thread.
 * setDelegate must be called first, because the lateinit delegate is read when either result is
 * posted.
 */
package ai.galverex.android

import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

class PayBazar {
    private lateinit var delegate: onPayApi

    interface onPayApi {
        fun onDone(isValid: Boolean)
        fun onError(err: String)
    }

    companion object {
        /**
         * Shared by all instances and mutable, so the test can point it at its local port.
         */
        var url = "http://localhost:8080/purchase"
    }

    fun setDelegate(delegate: onPayApi) {
        this.delegate = delegate
    }

    fun sendPostRequest(payload: String) {
        val mainHandler = Handler(Looper.getMainLooper())
        Thread {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.outputStream.use { it.write(payload.toByteArray()) }
                // A non-200 answer, such as Backend's 400 for a missing field, becomes an onError
                // call through the catch below.
                if (connection.responseCode != 200) throw Exception("HTTP ${connection.responseCode}")
                // A body that is not JSON or has no boolean valid field throws here, so it also
                // ends in onError.
                val isValid = JSONObject(connection.inputStream.reader().readText()).getBoolean("valid")
                mainHandler.post { delegate.onDone(isValid) }
            } catch (e: Exception) {
                mainHandler.post { delegate.onError(e.toString()) }
            }
        }.start()
    }
}
