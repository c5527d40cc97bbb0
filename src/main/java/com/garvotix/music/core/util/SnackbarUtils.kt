/*
 * Builds and shows a Material Snackbar whose colors follow the theme string kept in Prefs. Prefs
 * and a Context come from Koin, so Koin must have both registered before the first call. The one
 * method creates the snackbar, recolors it for the light or dark theme, adds an optional action,
 * then shows it.
 */
package com.garvotix.music.core.util

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.google.android.material.snackbar.Snackbar

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

object SnackbarUtils:KoinComponent{

    /**
     * Resolved lazily through Koin on first access rather than when the object loads.
     */
    val prefs by inject<Prefs>()
    val context by inject<Context>()
    @JvmStatic
    fun showSnackbarBasedOnTheme(
        view: View,
        text: String,
        duration: Int,
        actionText: String?,
        actionListener: View.OnClickListener?
    ) {
        val snackbar = Snackbar.make(view, text, duration)
        val snackbarView = snackbar.view
        val snackbarTextView = snackbarView.findViewById<View>(R.id.snackbar_text) as TextView

        // Any value other than exactly "light" takes the dark branch, which changes only the
        // background and leaves the snackbar's default text color.
        val isThemeLigth = prefs.theme == "light"
        if (isThemeLigth) {
            // Устанавливаем цвет текста для светлой темы
            snackbarTextView.setTextColor(Color.BLACK)
            // Устанавливаем цвет фона для светлой темы
            snackbarView.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.light_dialog_background
                )
            )
        } else
            snackbarView.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    R.color.dark_dialog_background
                )
            )


        // Устанавливаем действие, если предоставлено
        if (actionText != null && actionListener != null) {
            // Both text and listener must be non-null; if either is missing, the snackbar shows
            // without an action button.
            snackbar.setAction(actionText, actionListener)
        }

        // Отображаем Snackbar
        snackbar.show()
    }
}
