/*
 * Wraps CatalogRepo.fetchRaw so that any Throwable, including Errors, becomes a null result.
 */
package com.renratia.narrator.ui

import com.renratia.narrator.data.CatalogRepo

// Fetches the raw text at the given URL, or null if the fetch fails.
internal fun fetchRawOrNull(u: String): String? = try {
    CatalogRepo.fetchRaw(u)
} catch (e: Throwable) {
    null
}
