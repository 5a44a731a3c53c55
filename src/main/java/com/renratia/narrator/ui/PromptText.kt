/*
 * Builds the prompt shown behind "البرومبت": the text a user hands on, with their pairing code in it.
 */
package com.renratia.narrator.ui

fun promptText(code: String): String = """
    أنت تساعدني في الاستماع إلى الكتب عبر تطبيق الراوي على هاتفي.
    كود الربط الخاص بي: $code
    أرفق هذا الكود بكل كتاب أو طلب ترسله إلى التطبيق، ولا تغيّره.
""".trimIndent()
