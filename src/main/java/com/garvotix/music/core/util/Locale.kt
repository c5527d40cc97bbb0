/*
 * Maps the language string stored in Prefs to a Language value, and maps that value back to a
 * code.
 */
package com.garvotix.music.core.util

import com.garvotix.music.core.data.legacy.Prefs

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

object Locale : KoinComponent {

    private val prefs: Prefs by inject()

    enum class Language {
        UNDEFINED,
        RUSSIAN,
        ENGLISH,
        KAZAKH,
        TAJIK,
        UZBEK
    }

    /**
     * Both kk and kz read as KAZAKH, and any other value gives UNDEFINED.
     */
    fun getCurrent() =
        when (prefs.language) {
            "ru" -> Language.RUSSIAN
            "en" -> Language.ENGLISH
            "kk" -> Language.KAZAKH
            "kz" -> Language.KAZAKH
            "tg" -> Language.TAJIK
            "uz" -> Language.UZBEK
            else -> Language.UNDEFINED
        }

    /**
     * Kazakh always comes back as kz, so a stored kk becomes kz here. UNDEFINED falls back to en.
     */
    fun getCurrentCode(): String =
        when (getCurrent()) {
            Language.RUSSIAN -> "ru"
            Language.ENGLISH -> "en"
            Language.KAZAKH -> "kz"
            Language.TAJIK -> "tg"
            Language.UZBEK -> "uz"
            else -> "en"
        }
}
