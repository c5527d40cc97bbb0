/*
 * Shows Toasts with custom inflated views. A single message goes into a centered or full-screen
 * layout, while a list of messages is stacked as TextViews in a container, optionally themed from
 * Prefs or padded. Each call inflates fresh views, fills in the text, and sets gravity and
 * duration. It then attaches the layout as the toast view and shows it. Only the themed variant
 * looks up Prefs through Koin; the others use just the passed Context.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs

import java.util.ArrayList

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

object ToastUtils : KoinComponent {

    @JvmStatic
    fun showCustomToast(
        context: Context,
        text: String,
        duration: Int,
    ) {
        val inflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        // Inflated with a null parent, so layout params declared on the XML root are not applied.
        val layout: View = inflater.inflate(R.layout.toast_added, null)
        val messageText = layout.findViewById<TextView>(R.id.text)
        messageText.text = text

        val toast = Toast(context)
        toast.setGravity(Gravity.CENTER, 0, 0) // Устанавливаем позицию
        toast.duration = duration
        toast.view = layout
        // The background is cleared after the layout becomes the toast view, so only the layout's
        // own drawing shows.
        toast.view.setBackgroundColor(context.resources.getColor(android.R.color.transparent))
        toast.show()
    }

    @JvmStatic

    fun showCustomOfflineDownloadToast(
        context: Context,
        text: String,
        duration: Int,
    ) {
        val inflater = context.getSystemService(
            Context.LAYOUT_INFLATER_SERVICE
        ) as LayoutInflater
        val layout: View = inflater.inflate(R.layout.offline_download_toast, null)
        val messageText = layout.findViewById<TextView>(R.id.text)
        messageText.text = text

        val toast = Toast(context)
        // FILL stretches the toast across the screen in both directions, unlike the centered
        // single-message toast above.
        toast.setGravity(Gravity.FILL, 0, 0) // Устанавливаем позицию
        toast.duration = duration
        toast.view = layout
        toast.view.setBackgroundColor(context.resources.getColor(android.R.color.transparent))

        toast.show()
    }

    @JvmStatic
    fun showCustomToastV2(context: Context, text: ArrayList<String>, duration: Int) {
        // No background or text color is set here, so the XML layouts decide both.
        val layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, null)
        val container = layout.findViewById<LinearLayout>(tj.tcell.music.R.id.container)

        // Each message becomes its own TextView, appended in list order; an empty list shows the
        // layout with an empty container.
        for (message in text) {
            val textView =
                LayoutInflater.from(context).inflate(R.layout.custom_toast_text, null) as TextView
            textView.text = message
            container.addView(textView)
        }

        val toast = Toast(context)
        toast.setGravity(Gravity.CENTER, 0, 0) // Устанавливаем позицию
        toast.duration = duration
        toast.view = layout
        toast.show()
    }

    @JvmStatic
    fun showToastBasedOnTheme(
        context: Context,
        text: ArrayList<String>,
        duration: Int
    ) {
        val layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, null)
        val container = layout.findViewById<LinearLayout>(tj.tcell.music.R.id.container)
        // Resolved per call and first read inside the loop, so an empty list never touches Prefs.
        val prefs by inject<Prefs>()

        for (message in text) {
            val textView = LayoutInflater.from(context)
                .inflate(R.layout.custom_toast_text, null) as TextView
            // The theme is re-read and the layout background replaced for every message, so with
            // several messages the last assignment wins; only the text color really applies per
            // view.
            val isThemeLigth = prefs.theme == "light"
            if (isThemeLigth) {
                // Устанавливаем цвет фона для светлой темы
                layout.background = ColorDrawable(
                    ContextCompat.getColor(
                        context,
                        R.color.light_dialog_background
                    )
                )
                // Устанавливаем цвет текста для светлой темы
                textView.setTextColor(Color.BLACK)

            } else {
                layout.background = ColorDrawable(
                    ContextCompat.getColor(
                        context,
                        R.color.dark_dialog_background
                    )
                )
                // Unlike the snackbar's dark branch, white text is set explicitly here.
                textView.setTextColor(Color.WHITE)
            }
            textView.text = message
            container.addView(textView)
        }

        val toast = Toast(context)
        toast.setGravity(Gravity.CENTER, 0, 0) // Устанавливаем позицию
        toast.view
        toast.duration = duration
        toast.view = layout
        toast.show()
    }

    @JvmStatic
    fun showCustomToastWithPadding(context: Context, text: ArrayList<String?>, duration: Int) {
        val layout = LayoutInflater.from(context).inflate(R.layout.custom_toast, null)
        val container = layout.findViewById<LinearLayout>(tj.tcell.music.R.id.container)

        // 20dp padding in pixels
        val paddingInPx = Dimens.dpToPx(context, 20)

        for (message in text) {
            val textView =
                LayoutInflater.from(context).inflate(R.layout.custom_toast_text, null) as TextView
            textView.setPadding(paddingInPx, paddingInPx, paddingInPx, paddingInPx)
            textView.text = message
            container.addView(textView)
        }

        val toast = Toast(context)
        toast.setGravity(Gravity.CENTER, 0, 0) // Устанавливаем позицию
        toast.duration = duration
        toast.view = layout
        toast.show()
    }
}
