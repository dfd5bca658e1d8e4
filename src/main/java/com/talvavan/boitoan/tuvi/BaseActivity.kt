/*
 * Runs an OkHttp call on OkHttp's own threads and hands its outcome to overridable hooks on the
 * main thread, so subclasses can touch views inside onLoadSuccess and onLoadError. A network
 * failure arrives with code -1, and a non-success status arrives with its message and code.
 */
package com.talvavan.boitoan.tuvi

import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

open class BaseActivity : AppCompatActivity() {
    /**
     * Sends the request off the main thread and reports its body to onLoadSuccess, or its failure
     * to onLoadError, on the main thread.
     */
    fun loadData(request: Call, flag: Boolean) {
        // Taken before enqueue so either callback can say which address it answered.
        val url = request.request().url.toString()
        val main = Handler(Looper.getMainLooper())
        request.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                main.post { onLoadError(url, e.toString(), -1) }
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    // The body is read here, on the OkHttp thread, because use closes the response
                    // when this block ends; the main-thread post only sees the finished string.
                    val body = it.body!!.string()
                    main.post {
                        if (it.isSuccessful) onLoadSuccess(url, body) else onLoadError(url, it.message, it.code)
                    }
                }
            }
        })
    }

    open fun onLoadSuccess(url: String, data: String) {}

    open fun onLoadError(url: String, errorMessage: String, requestCode: Int) {}

    /** Try again has already sent a fresh loadData when this runs, so there is nothing to resend. */
    open fun retryLoad() {}
}
