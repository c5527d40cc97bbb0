/*
 * Company identifiers; DataUpdaterService compares BuildConfig.COMPANY against these values.
 */
package com.garvotix.music.core.data

enum class CompanyName {
    NONE, KCELL, BEELINE, TCELL, DEVELOP, MOBICOM, ZETMOBILE, MEGAFON
}
