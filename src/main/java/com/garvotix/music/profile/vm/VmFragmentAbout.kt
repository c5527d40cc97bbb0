/*
 * Fetches three static HTML pages for the current locale on the IO dispatcher and reports progress
 * through aboutState as LOADING, then READY or ERROR. The coroutine starts on the main thread,
 * does the requests in the background, then sets the final state back on the main thread.
 */
package com.garvotix.music.profile.vm

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VmFragmentAbout(val app: Application) : AndroidViewModel(app) {
    enum class AboutState {
        LOADING, READY, ERROR
    }

    val aboutState = MutableLiveData<AboutState>()
    /**
     * Holds the pages in the order they are requested. Read it only once aboutState is READY,
     * because on ERROR it may hold fewer than three pages.
     */
    val htmlTexts = mutableListOf<String>()

    private val uiScope = CoroutineScope(Dispatchers.Main)
    private val bgDispatcher = Dispatchers.IO

    /**
     * Each call clears htmlTexts and then loads the three pages again, so no pages from an earlier
     * run stay in the list.
     */
    fun loadAbout(): Job = uiScope.launch {
        aboutState.value = AboutState.LOADING
        // This is true only when all three requests return without throwing. An exception from any
        // one of them stops the remaining requests and produces ERROR.
        val state = withContext(bgDispatcher) {
            try {
                htmlTexts.clear()
                htmlTexts.add(API.getStaticContent("html", Locale.getCurrentCode(), "service_mobile"))
                htmlTexts.add(API.getStaticContent("html", Locale.getCurrentCode(), "faq_mobile"))
                htmlTexts.add(API.getStaticContent("html", Locale.getCurrentCode(), "oferta_mobile"))
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        }
        // The code runs on the main thread again here, so the state can be set directly.
        aboutState.value = if (state) AboutState.READY else AboutState.ERROR

    }
}
