/*
 * Shows one of two bonus fragments, chosen by Auth.isAuth each time showFragment runs, and swaps
 * it when VmBonus reports a fresh status or a lost authorization. A sign-in started from the
 * unauthorized fragment returns here with its result and makes VmBonus re-check, so the swap comes
 * through the same LiveData. Error messages from the view model appear as short toasts.
 */
package com.garvotix.music.bonus.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.lifecycle.Observer

import com.garvotix.music.R
import com.garvotix.music.bonus.vm.VmBonus
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.ui.ActivityAppCompatBase

import org.koin.android.ext.android.inject
import org.koin.android.viewmodel.ext.android.viewModel

/**
 * The 4G bonus screen (ActivityToShow.BONUS): the authorized fragment for a signed-in user,
 * otherwise the one that starts the sign-in, whose result (request code 1) lands here.
 */
class ActivityGetBonus : ActivityAppCompatBase() {

    private val vmBonus: VmBonus by viewModel()
    private val prefs: Prefs by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme must be set before setContentView inflates the layout; any stored value other
        // than "light" gives the dark theme.
        if (prefs.theme == "light") {
            setTheme(R.style.AppTheme_Light)
        } else setTheme(R.style.AppTheme_Dark)

        setContentView(R.layout.activity_get_bonus)

        // After recreation the fragment manager restores the shown fragment itself, so it is added
        // here only on a first start.
        if (savedInstanceState == null) showFragment()

        // A fresh status is put in prefs on success; the fragment reads prefs when its view is made.
        vmBonus.getBonusStatusState().observe(this, Observer {
            if (it == VmBonus.GetBonusState.SUCCESS || it == VmBonus.GetBonusState.NOT_AUTHORIZED) showFragment()
        })
        vmBonus.errorMessage().observe(this, Observer {
            if (!it.isNullOrEmpty()) Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 1: ActivityAuth, started by FragmentGetBonusNotAuthorized.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) vmBonus.checkCurrentBonusStatus()
    }

    private fun showFragment() {
        // commitAllowingStateLoss does not throw if state was already saved, though such a swap
        // may be lost on restore.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container,
                if (Auth.isAuth()) FragmentGetBonusAuthorized() else FragmentGetBonusNotAuthorized())
            .commitAllowingStateLoss()
    }
}
