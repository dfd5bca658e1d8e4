/*
 * Hands out OkHttp calls that share one client, created the first time get is called. dataUrl
 * reads the property on every call, so a base address set after start-up still applies. The base
 * must end in a slash because the name is appended directly.
 */
package com.talvavan.boitoan.tuvi.data

import android.content.Context
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Builds the HTTP requests for the data server. Its base address is the system property
 * "tuvi.data.url", http://localhost:8080/ when unset.
 */
class DataRepository private constructor() {
    private val client = OkHttpClient()

    fun fetch(url: String): Call = client.newCall(Request.Builder().url(url).build())

    companion object companion {
        private var repository: DataRepository? = null

        fun get(context: Context): DataRepository =
            repository ?: DataRepository().also { repository = it }

        fun dataUrl(name: String): String =
            System.getProperty("tuvi.data.url", "http://localhost:8080/") + name

        fun defaultUrl(): String = dataUrl("tarot.json")
    }
}
