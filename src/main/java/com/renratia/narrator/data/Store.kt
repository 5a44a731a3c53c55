/*
 * Persists app state in one private SharedPreferences file named "narrator", keyed per book by
 * adding the book id to a prefix such as part_, ms_, page_ or target_. init must run before any
 * property or function is used, since every accessor reads the lateinit p directly. Writes go
 * through apply, so they are saved asynchronously, but a read right after still sees the new
 * value.
 */
package com.renratia.narrator.data

import android.content.Context
import android.content.SharedPreferences

import java.security.SecureRandom

/** Small SharedPreferences-backed store: the open book, reading positions, playback and pager settings,
 *  the pairing code, reading apps and the cached catalog. */
object Store {
    /**
     * Unset until init runs, so any accessor called earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var p: SharedPreferences
    fun init(c: Context) {
        // Repeat calls do nothing, and the application context is used so the preferences never
        // hold an Activity.
        if (!::p.isInitialized) p = c.applicationContext.getSharedPreferences("narrator", Context.MODE_PRIVATE)
    }

    /** Active book id. */
    var selectedBook: String?; get() = p.getString("book", null); set(v) = p.edit().putString("book", v).apply()

    /** Reading position per book: the part/track playing and how far into it (ms). */
    fun part(bookId: String): Int = p.getInt("part_$bookId", 1)
    /**
     * A book that was never saved starts at part 1, 0 ms.
     */
    fun ms(bookId: String): Long = p.getLong("ms_$bookId", 0L)
    /**
     * Both keys go in one editor, so the part and the offset are committed together.
     */
    fun savePosition(bookId: String, part: Int, ms: Long) = p.edit().putInt("part_$bookId", part).putLong("ms_$bookId", ms).apply()

    /** Last page per book (0 = unknown). */
    fun lastPage(bookId: String): Int = p.getInt("page_$bookId", 0)
    fun saveLastPage(bookId: String, page: Int) = p.edit().putInt("page_$bookId", page).apply()

    /** Target page per book (0 = none pending). */
    fun targetPage(bookId: String): Int = p.getInt("target_$bookId", 0)
    fun saveTargetPage(bookId: String, page: Int) = p.edit().putInt("target_$bookId", page).apply()

    /** Playback speed. */
    var speed: Float; get() = p.getFloat("speed", 1f); set(v) = p.edit().putFloat("speed", v).apply()

    /** Turn pager: off by default, with its own speed setting. */
    var turnOn: Boolean; get() = p.getBoolean("turn_on", false); set(v) = p.edit().putBoolean("turn_on", v).apply()
    var turnSpeed: Float; get() = p.getFloat("turn_speed", 0.5f); set(v) = p.edit().putFloat("turn_speed", v).apply()

    /** Whether the bubble is hidden; holds until switched back. */
    var bubbleHidden: Boolean; get() = p.getBoolean("bubble_hidden", false); set(v) = p.edit().putBoolean("bubble_hidden", v).apply()

    /** Pairing code. Created lazily on first read and kept afterwards. */
    var pairCode: String
        get() = p.getString("pair_code", null)?.takeIf { it.isNotBlank() } ?: newCode().also { p.edit().putString("pair_code", it).apply() }
        set(v) = p.edit().putString("pair_code", v).apply()
    /**
     * Also feeds pairCode, whose getter treats a missing or blank stored code as absent and saves
     * a fresh one. Draws 8 characters from a 32-symbol alphabet that leaves out I, O, 0 and 1,
     * which gives 32^8, about 1.1 trillion, possible codes.
     */
    fun newCode(): String {
        val chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; val r = SecureRandom()
        return (1..8).map { chars[r.nextInt(chars.length)] }.joinToString("")
    }

    /** Package names of the reading apps, as a string set. Empty means none. */
    var readingApps: Set<String>; get() = p.getStringSet("reading_apps", emptySet())?.toSet() ?: emptySet()
        set(v) { p.edit().putStringSet("reading_apps", v).apply() }

    /** The cached catalog. */
    var catalogCache: String?; get() = p.getString("catalog", null); set(v) = p.edit().putString("catalog", v).apply()
}
