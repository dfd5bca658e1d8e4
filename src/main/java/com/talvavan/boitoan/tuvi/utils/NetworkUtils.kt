/*
 * Stateless helpers: splitting a string on dots, a log hook, and a check for whether the device
 * has a usable active network. isNetworkConnected queries ConnectivityManager in one of two ways,
 * chosen by API level. From API 23 it inspects the transports of the active network; below that it
 * reads the connected flag of the legacy network info.
 */
package com.talvavan.boitoan.tuvi.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_ETHERNET
import android.net.NetworkCapabilities.TRANSPORT_LOWPAN
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.net.NetworkCapabilities.TRANSPORT_WIFI_AWARE
import android.os.Build

object NetworkUtils {
    fun splitByDot(string: String): List<String>{
        // The dot is matched literally, not as a regex. "a.b.c" gives [a, b, c], and a string with
        // no dot gives a one-element list holding the whole string.
        return string.split(".")
    }

    // Intentionally does nothing.
    fun log(msg: String){
    }

    fun isNetworkConnected(context: Context): Boolean {
        var result = false
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With no active network the method returns false before any capabilities are read. A
            // network whose transport is none of the six listed also counts as not connected.
            val network = connectivityManager.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            result = when {
                capabilities == null -> false
                capabilities.hasTransport(TRANSPORT_WIFI) -> true
                capabilities.hasTransport(TRANSPORT_CELLULAR) -> true
                capabilities.hasTransport(TRANSPORT_ETHERNET) -> true
                capabilities.hasTransport(TRANSPORT_LOWPAN) -> true
                capabilities.hasTransport(TRANSPORT_VPN) -> true
                capabilities.hasTransport(TRANSPORT_WIFI_AWARE) -> true
                else -> false
            }
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            result = networkInfo?.isConnected ?: false
        }
        return result
    }
}
