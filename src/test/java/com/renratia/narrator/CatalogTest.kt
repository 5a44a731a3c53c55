/*
 * Opening the screen stores the catalog that the server at catalog_url returns; a 404 or no server
 * leaves the earlier cache as it was.
 */
package com.renratia.narrator

import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renratia.narrator.data.Store
import com.renratia.narrator.ui.MainActivity
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.net.InetSocketAddress
import java.net.URL

@RunWith(AndroidJUnit4::class)
class CatalogTest {
    @get:Rule val fresh = Fresh()
    private val url = URL(fresh.app.getString(R.string.catalog_url))
    private var hits = 0

    private fun serve(status: Int, body: String) = HttpServer.create(InetSocketAddress(url.host, url.port), 0).apply {
        createContext(url.path) { ex ->
            val b = body.toByteArray(); ex.sendResponseHeaders(status, b.size.toLong()); ex.responseBody.use { it.write(b) }; hits++
        }
        start()
    }

    /** Opens the screen and lets the main looper run for a while after [done]. */
    private fun open(done: () -> Boolean = { true }) {
        ActivityScenario.launch(MainActivity::class.java)
        idleUntil(done)
        var n = 0; idleUntil { Thread.sleep(5); ++n > 60 }
    }

    @Test fun openingStoresTheCatalog() {
        val server = serve(200, "{\"books\":[\"كتاب\"]}")
        try { open { Store.catalogCache != null } } finally { server.stop(0) }
        assertEquals("{\"books\":[\"كتاب\"]}", Store.catalogCache)
    }

    @Test fun failedFetchesKeepTheCache() {
        Store.catalogCache = "old"
        val server = serve(404, "gone")
        try { open { hits == 1 } } finally { server.stop(0) }
        assertEquals("old", Store.catalogCache)
        open()
        assertEquals("old", Store.catalogCache)
    }
}
