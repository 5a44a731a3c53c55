/*
 * Store's defaults and rules, read back from the "narrator" preferences themselves.
 */
package com.renratia.narrator

import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.renratia.narrator.data.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class StoreTest {
    @get:Rule val fresh = Fresh()
    private val prefs get() = fresh.app.getSharedPreferences("narrator", Context.MODE_PRIVATE)

    @Test fun defaultsAndPersistedValues() {
        assertEquals(listOf(1, 0L, 0, 0, 1f, false, 0.5f, false, emptySet<String>()), listOf(
            Store.part("b"), Store.ms("b"), Store.lastPage("b"), Store.targetPage("b"), Store.speed,
            Store.turnOn, Store.turnSpeed, Store.bubbleHidden, Store.readingApps))
        assertNull(Store.catalogCache); assertNull(Store.selectedBook)
        Store.savePosition("b", 3, 4200); Store.saveLastPage("b", 17); Store.saveTargetPage("b", 20)
        Store.speed = 1.25f; Store.turnOn = true; Store.turnSpeed = 0.8f; Store.bubbleHidden = true
        Store.selectedBook = "b"; Store.readingApps = setOf("org.books"); Store.catalogCache = "{}"
        assertEquals(listOf(3, 4200L, 17, 20, 1.25f, true, 0.8f, true, "b", setOf("org.books"), "{}"), listOf(
            prefs.getInt("part_b", 0), prefs.getLong("ms_b", 0), prefs.getInt("page_b", 0), prefs.getInt("target_b", 0),
            prefs.getFloat("speed", 0f), prefs.getBoolean("turn_on", false),
            prefs.getFloat("turn_speed", 0f), prefs.getBoolean("bubble_hidden", false), prefs.getString("book", null),
            prefs.getStringSet("reading_apps", null), prefs.getString("catalog", null)))
    }

    @Test fun pairCodeIsCreatedOnceAndBlankIsReplaced() {
        val code = Store.pairCode
        assertEquals(code, Store.pairCode); assertEquals(code, prefs.getString("pair_code", null))
        assertTrue(code.matches(Regex("[A-HJ-NP-Z2-9]{8}")))
        Store.pairCode = " "
        val next = Store.pairCode
        assertNotEquals(" ", next); assertEquals(8, next.length); assertEquals(next, prefs.getString("pair_code", null))
    }
}
