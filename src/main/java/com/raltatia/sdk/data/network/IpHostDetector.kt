package com.raltatia.sdk.data.network

import android.net.Uri
import java.net.InetAddress

/** Finds the host and IP address a video URL is played from. */
class IpHostDetector {
    fun host(url: String): String = Uri.parse(url).host ?: ""

    fun ip(url: String): String = try {
        // The DNS lookup blocks, so this must not run on the main thread; any failure gives an
        // empty string.
        InetAddress.getByName(host(url)).hostAddress ?: ""
    } catch (e: Exception) {
        ""
    }
}
