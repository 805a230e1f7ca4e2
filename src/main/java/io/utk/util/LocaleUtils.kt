/*
 * Maps the device's default locale language, read and logged once on first access, to a Language
 * subclass, falling back to Unknown.
 */
package io.utk.util

import java.util.Locale

object LocaleUtils {
    /**
     * The value is computed lazily and cached, so later changes to the default locale are not
     * picked up. Comparisons ignore case, and "br" also yields Portuguese.
     */
    @JvmStatic
    val userLanguage by lazy {
        val locale = Locale.getDefault()
        val language = locale.language
        LogUtils.logv(LocaleUtils::class.java, "User language: $language")
        when {
            language.equals("en", ignoreCase = true) || language.startsWith("en_", ignoreCase = true) -> English()
            language.equals("pt", ignoreCase = true) || language.equals("br", ignoreCase = true) || language.startsWith("pt_", ignoreCase = true) -> Portuguese()
            language.equals("es", ignoreCase = true) || language.startsWith("es_", ignoreCase = true) -> Spanish()
            language.equals("de", ignoreCase = true) || language.startsWith("de_", ignoreCase = true) -> German()
            language.equals("ru", ignoreCase = true) || language.startsWith("ru_", ignoreCase = true) -> Russian()
            else -> Unknown()
        }
    }
}
