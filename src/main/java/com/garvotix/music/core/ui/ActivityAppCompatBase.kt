/*
 * Makes every screen that extends it read its resources in the language stored in Prefs, and
 * reports each resumed fragment to Firebase Analytics as the current screen. The localized
 * Resources are built once, on the first getResources call. The fragment callback is registered in
 * onCreate and removed in onDestroy, and firebaseCallbackWasAdded records whether registration
 * ran.
 */
package com.garvotix.music.core.ui

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.garvotix.music.core.data.legacy.Prefs
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.Locale

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

import timber.log.Timber

abstract class ActivityAppCompatBase : AppCompatActivity(), KoinComponent {

    /**
     * Every resource lookup on the activity goes through the cached res instead of the platform
     * default.
     */
    override fun getResources(): Resources {
        return res
    }

    /**
     * Set only in onCreate and read in onDestroy, so a destroy that comes without the matching
     * create is logged.
     */
    private var firebaseCallbackWasAdded = false
    private val prefs: Prefs by inject()
    private val context: Context by inject()
    /**
     * On API 17 and above, a new Configuration holding only the Prefs locale is applied through
     * createConfigurationContext. Because the value is lazy, later changes to prefs.language are
     * not seen by this activity instance.
     */
    private val res: Resources by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            val lang = prefs.language
            val locale = Locale(lang)
            val conf = Configuration()
            conf.setLocale(locale)
            val res = this.createConfigurationContext(conf)
            res.getResources()
        } else super.getResources()
    }

    /**
     * The FirebaseAnalytics instance comes from the injected Context. The resumed fragment's
     * simple class name is passed as both the screen name and the class override.
     */
    private val firebaseSetScreenCallback:FragmentManager.FragmentLifecycleCallbacks =
        object :FragmentManager.FragmentLifecycleCallbacks(){
            override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
                super.onFragmentResumed(fm, f)
                FirebaseAnalytics.getInstance(context).setCurrentScreen(
                    this@ActivityAppCompatBase,
                    f::class.java.simpleName, f::class.java.simpleName
                )
            }
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseCallbackWasAdded = true
        // Passing true also reports child fragments nested inside other fragments.
        supportFragmentManager.registerFragmentLifecycleCallbacks(firebaseSetScreenCallback, true)
    }


    override fun onDestroy() {
        super.onDestroy()
        if (!firebaseCallbackWasAdded) Timber.e("Callback for setting current Firebase screen wasn't added")
        supportFragmentManager.unregisterFragmentLifecycleCallbacks(firebaseSetScreenCallback)
    }
}
