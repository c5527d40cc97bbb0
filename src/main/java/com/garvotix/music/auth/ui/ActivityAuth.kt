/*
 * Runs the sign-in flow by showing one fragment at a time in a single container, picked by the
 * screen that the VmAuth view model currently reports. The theme is set from prefs first, then
 * observers on VmAuth and VmNoInternet drive screen swaps, internet-mode toasts, error toasts, the
 * RESULT_OK result and closing. VmAuth state and prevScreen go into the saved bundle, so the
 * current step survives recreation. Back presses go to VmAuth, which decides the next screen or
 * asks the activity to finish.
 */
package com.garvotix.music.auth.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.garvotix.music.R
import com.garvotix.music.auth.vm.VmAuth
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.ui.ActivityAppCompatBase
import com.garvotix.music.core.util.InternetModeUtils
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.vm.VmNoInternet
import org.koin.android.viewmodel.ext.android.viewModel
import org.koin.android.ext.android.inject

class ActivityAuth : ActivityAppCompatBase() {

    private val vmAuth: VmAuth by viewModel()
    private val vmNoInternet: VmNoInternet by viewModel()
    private val prefs: Prefs by inject()
    private val internetModeUtils: InternetModeUtils by inject()
    private val themeUtils: ThemeUtils by inject()

    /**
     * Last screen shown, used only to decide whether the next change slides in; it stays null
     * until the first screen, so that one appears without animation.
     */
    private var prevScreen: VmAuth.Screen? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setTheme must run before setContentView so the inflated layout picks up theme
        // attributes; any value other than "light", null included, gives the dark theme.
        if (prefs.theme == "light") {
            setTheme(R.style.AppTheme_Light)
        }
        else setTheme(R.style.AppTheme_Dark)

        setContentView(R.layout.activity_auth)

        // prevScreen is restored here so that when the current screen is delivered again after
        // recreation, it equals prevScreen and is not animated a second time.
        savedInstanceState?.let {
            vmAuth.restoreState(it)
            prevScreen = it["prevScreen"] as VmAuth.Screen
        }

        vmAuth.currentScreen().observe(this, Observer {
            setScreen(it)
        })

        vmAuth.noInternet().observe(this, Observer {
            if (it == true) internetModeUtils.showInternetModeToastIfNeed()
        })

        // Fires on every internetMode change whatever the value; the helper decides whether a
        // toast is shown.
        vmNoInternet.internetMode.observe(this, Observer {
            internetModeUtils.showInternetModeToastIfNeed()
        })

        vmAuth.showAuthError().observe(this, Observer {
            if (it == true) {
                Toast.makeText(this, getString(R.string.auth_error), Toast.LENGTH_SHORT).show()
            }
        })

        vmAuth.finish().observe(this, Observer {
            if (it == true) {
                finish()
                if (Auth.getSubStatus() != 2) {
                    Auth.getSubStatus()
                }
            }
        })

        // Only RESULT_OK is ever set here; otherwise the caller gets the activity's default
        // result.
        vmAuth.haveBeenAuthorized().observe(this, Observer {
            if (it == true) {
                setResult(Activity.RESULT_OK)
            }
        })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        vmAuth.saveState(outState)
        outState.putSerializable("prevScreen", prevScreen)
    }

    /**
     * super is not called, so system back never closes the activity directly.
     */
    override fun onBackPressed() {
        vmAuth.backPressed()
    }

    private fun setScreen(screen: VmAuth.Screen) {
        // Example: PHONE to PASSWORD animates; the first screen, a repeat of the same screen, or
        // any step to or from either HEADER_ENRICHMENT screen does not.
        val animate: Boolean =
            prevScreen != null &&
                    (prevScreen != screen) &&
                    (prevScreen != VmAuth.Screen.HEADER_ENRICHMENT_CHECK
                            && prevScreen != VmAuth.Screen.HEADER_ENRICHMENT_AUTH
                            && screen != VmAuth.Screen.HEADER_ENRICHMENT_CHECK
                            && screen != VmAuth.Screen.HEADER_ENRICHMENT_AUTH)

        // Recorded before the switch so NONE is remembered too.
        prevScreen = screen

        when (screen) {
            VmAuth.Screen.PHONE -> setFragment(FragmentAuthPhone.newInstance(), animate)
            VmAuth.Screen.PASSWORD -> setFragment(FragmentAuthPassword.newInstance(), animate)
            VmAuth.Screen.NOT_KCELL -> setFragment(FragmentAuthNotKcell.newInstance(), animate)
            VmAuth.Screen.WELCOME -> setFragment(FragmentAuthWelcome.newInstance(), animate)
            VmAuth.Screen.SELECT_SUBSCRIPTION -> setFragment(FragmentAuthSubscription.newInstance(), animate)
            // Both screens share one fragment, which reads currentScreen itself to choose its
            // action.
            VmAuth.Screen.HEADER_ENRICHMENT_CHECK, VmAuth.Screen.HEADER_ENRICHMENT_AUTH ->
                setFragment(FragmentAuthHE.newInstance(), animate)
            VmAuth.Screen.NONE -> finish()
        }
    }

    /**
     * replace keeps a single fragment in the container, and nothing is added to the back stack, so
     * back navigation stays with VmAuth.
     */
    private fun setFragment(fragment: Fragment, animate: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
        if (animate) {
            transaction.setCustomAnimations(R.anim.slide_enter_from_right, R.anim.slide_exit_to_left)
        }
        transaction.replace(R.id.fragment_container, fragment)
        transaction.commit()
    }
}
