/*
 * Turns each edit of a phone input field into a fully masked number and a cursor position. A text
 * watcher must call beforeChanges, then afterChanges, then commit; afterwards needUpdate, newText
 * and newSelection tell it whether to rewrite the field and where to put the cursor. The mask and
 * prefix are chosen once per process from the build's company constant, and the mask's
 * placeholders also hold the prefix digits. Digits are pulled out of the edited text and poured
 * back into the mask in order.
 */
package com.garvotix.music.core.util

import android.text.Spannable
import android.text.SpannableString
import com.garvotix.music.BuildConfig
import com.garvotix.music.core.data.CompanyName
import kotlin.math.max

class PhoneChecker {

    /**
     * Text before and after the current edit; commit reads secondSequence and may rewrite it.
     */
    private var firstSequence: String = ""
    private var secondSequence: String = ""
    /**
     * Last text commit produced; seeing it come back unchanged lets commit skip the echo of its
     * own rewrite.
     */
    private var newText: String = ""
    private var newSpan: Int = prefix.length
    /**
     * Set from outside; while true, deleting a separator does not also clear a digit.
     */
    var spanIsLong: Boolean = false
    private var needRefreshText: Boolean = false
    private var posChanges: Int = 0
    private var removedCount: Int = 0
    private var insertedCount: Int = 0

    companion object {
        const val digitPlaceholder = 'X'

        private var prefix: String = ""
        var mask: String = ""
            private set
        private lateinit var phoneCompleteRegex: Regex
        val digitsCount: Int

        init {
            when (BuildConfig.COMPANY) {
                CompanyName.TCELL, CompanyName.MEGAFON, CompanyName.ZETMOBILE -> {
                    prefix = "+992 "
                    mask = "+XXX XXXXXXXXX"
                    phoneCompleteRegex = Regex("\\+992 [0-9]{9}")
                }
                CompanyName.KCELL -> {
                    prefix = "+77 "
                    mask = "+XX XXXXXXXXX"
                    phoneCompleteRegex = Regex("\\+77 [0-9]{9}")
                }
                CompanyName.MOBICOM -> {
                    TODO()
                }
                CompanyName.BEELINE -> {
                    prefix = "+998 "
                    mask = "+XXX XXXXXXXXX"
                    phoneCompleteRegex = Regex("\\+998 [0-9]{9}")
                }
                CompanyName.DEVELOP -> {
                    if ("api.music.tcell.tj".contains("kcell")) {
                        prefix = "+77 "
                        mask = "+XX XXXXXXXXX"
                        phoneCompleteRegex = Regex("\\+77 [0-9]{9}")
                    } else {
                        prefix = "+998 "
                        mask = "+XXX XXXXXXXXX"
                        phoneCompleteRegex = Regex("\\+998 [0-9]{9}")
                    }
                }
                CompanyName.NONE -> {
                    prefix = "+998 "
                    mask = "+XXX XXXXXXXXX"
                    phoneCompleteRegex = Regex("\\+998 [0-9]{9}")
                }
            }
            // Counts every placeholder, including those the prefix digits fill.
            digitsCount = mask.count { it == digitPlaceholder }
        }
    }

    fun beforeChanges(charSequence: CharSequence, pos: Int, toRemove: Int, toInsert: Int) {
        firstSequence = charSequence.toString()
        posChanges = pos
        removedCount = toRemove
        insertedCount = toInsert
    }

    fun afterChanges(charSequence: CharSequence, pos: Int, toRemove: Int, toInsert: Int) {
        secondSequence = charSequence.toString()
    }

    /**
     * When exactly one non-digit (a separator or a placeholder) was deleted and nothing inserted,
     * turns the nearest digit to its left, stopping at the prefix, into a space so commit's digit
     * filter drops it; backspace over a gap thus removes a digit.
     */
    private fun handleRemoving() {
        if (insertedCount == 0) {
            if (removedCount == 1) {
                if (!spanIsLong) {
                    if (!firstSequence[posChanges].isDigit()) {
                        var pos = posChanges - 1
                        while (pos >= prefix.length) {
                            if (secondSequence[pos].isDigit()) {
                                secondSequence = secondSequence.replaceRange(pos, pos + 1, " ").toString()
                                break
                            }
                            pos--;
                        }
                    }
                }
            }
        }
    }

    fun commit() {
        // The field now holds commit's own output, so nothing is recomputed; blank text always
        // goes through.
        if (newText == secondSequence && newText.trim().isNotEmpty()) {
            // Ничего не делаем
            needRefreshText = false
        } else {

            handleRemoving()

            val messyNumber = secondSequence.filter { it.isDigit() }
            // Digits left of the cursor after the edit; the cursor is put after that many filled
            // placeholders.
            val selection = secondSequence.substring(0, posChanges + insertedCount)
            val correctSelection = selection.filter { it.isDigit() }.count()
            var maskWithValues = mask
            var counter = 0

            newSpan = prefix.length
            var spanFound = false

            // With mask "+XXX XXXXXXXXX", typing 3 at 7 into "+992 12XXXXXXX" gives digits 992123
            // with six before the cursor, so the result is "+992 123XXXXXX" and newSpan is 8.
            for (char in messyNumber) {
                counter++
                maskWithValues = maskWithValues.replaceFirst(digitPlaceholder, char)
                if (counter >= correctSelection && !spanFound) {
                    val indexOfNewPos = maskWithValues.indexOf(digitPlaceholder)
                    newSpan = if (indexOfNewPos == -1) maskWithValues.length else max(indexOfNewPos, prefix.length)
                    spanFound = true
                }
            }

            // An incomplete number gets its first prefix.length characters reset to the prefix;
            // unfilled placeholders stay as X.
            if (!maskWithValues.matches(phoneCompleteRegex)) {
                maskWithValues = prefix + maskWithValues.substring(prefix.length)
            }

            // A refresh is asked for when the result differs from the last output or from the
            // field's current text.
            if (newText != maskWithValues || secondSequence != maskWithValues) {
                newText = maskWithValues
                needRefreshText = true
            } else {
                needRefreshText = false
            }

        }

    }

    fun needUpdate() = needRefreshText

    fun newText() = newText

    /**
     * Each digit of newText as one Int, prefix digits included.
     */
    fun newPhone() = ArrayList(newText.filter { it.isDigit() }.map { it.toString().toInt() })

    fun newSelection() = newSpan

    /**
     * Keeps a cursor inside the digit area: before the first placeholder after the prefix it moves
     * there, past the last digit it moves just after it; in "+992 12XXXXXXX" 10 becomes 7 and 2
     * becomes 5.
     */
    fun getRightSelection(pos: Int, text: CharSequence): Int {
        // Не даем позиции стать левее правильного значения
        return when {
            text.length < prefix.length -> {
                text.length
            }
            pos < prefix.length + mask.substring(prefix.length).indexOf(digitPlaceholder) -> {
                prefix.length + mask.substring(prefix.length).indexOf(digitPlaceholder)
            }
            else -> {
                // Не даем позиции становится правее правильного знаечния
                var minimumDigitPoint = prefix.length + mask.substring(prefix.length).indexOf(digitPlaceholder)
                for (i in text.length - 1 downTo minimumDigitPoint step 1) {
                    if (text[i].isDigit()) {
                        minimumDigitPoint = i + 1
                        break
                    }
                }
                // Если спан не строго перед значением, не трогаем спан
                if (pos > minimumDigitPoint) {
                    minimumDigitPoint
                } else {
                    pos
                }
            }
        }
    }

    /**
     * Fills placeholders left to right with each number's decimal text, so a multi-digit Int takes
     * one placeholder; null yields the bare mask.
     */
    fun formatPhoneNumber(phoneNumberList: List<Int>?): Spannable {
        var maskWithValues: String = mask
        phoneNumberList ?: return SpannableString(maskWithValues)
        for (i in phoneNumberList) {
            maskWithValues = maskWithValues.replaceFirst(digitPlaceholder.toString(), i.toString())
        }
        return SpannableString(maskWithValues)
    }

}
