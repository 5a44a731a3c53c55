/*
 * Fetches the raw catalog text: an HTTP GET whose body comes back as UTF-8, or an exception on a failed
 * request or a status outside 2xx.
 */
package com.renratia.narrator.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object CatalogRepo {
    fun fetchRaw(u: String): String {
        val c = URL(u).openConnection() as HttpURLConnection
        try {
            if (c.responseCode !in 200..299) throw IOException("HTTP ${c.responseCode} for $u")
            return c.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            c.disconnect()
        }
    }
}
