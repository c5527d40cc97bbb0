/*
 * Turns plain text into a tappable link inside a TextView. A string is wrapped in a
 * SpannableString whose ClickableSpan forwards taps to a callback. A LinkMovementMethod is then
 * installed so the TextView routes touches to that span.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView

object LinkTextViewHelper {

    /**
     * Splits the template around %s, so the template must contain that marker. The text before it,
     * the link, and the text after it are written in that order.
     */
    fun makeLink(context: Context, textView: TextView, template: String, linkText: String, callback: () -> Unit) {
        val link = makeLinkSpan(linkText, View.OnClickListener { callback() })
        val list = template.split("%s")
        textView.text = list[0]
        textView.append(link)
        textView.append(list[1])
        makeLinksFocusable(textView)
    }

    fun makeLink(textView: TextView, linkText: String, callback: () -> Unit) {
        textView.text = makeLinkSpan(linkText, View.OnClickListener { callback() })
        makeLinksFocusable(textView)
    }

    private fun makeLinkSpan(text: CharSequence, listener: View.OnClickListener): SpannableString {
        val ssb = SpannableString(text)

        // Make the whole text clickable.
        ssb.setSpan(ClickableString(listener), 0, text.length, 0);
        return ssb;
    }

    private fun makeLinksFocusable(tv: TextView) {
        val m = tv.movementMethod;
        // Spans only receive clicks when a LinkMovementMethod is installed. An existing one is
        // kept rather than replaced.
        if (m == null || m !is LinkMovementMethod) {
            if (tv.getLinksClickable()) {
                tv.movementMethod = LinkMovementMethod.getInstance();
            }
        }
    }

    private class ClickableString(private val mListener: View.OnClickListener) : ClickableSpan() {

        override fun onClick(v: View) {
            mListener.onClick(v);
        }
    }
}
