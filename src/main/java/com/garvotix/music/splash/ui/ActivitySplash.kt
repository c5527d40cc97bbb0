/*
 * Keeps the splash screen up until the view model reports it is ready. It then opens ActivityMain
 * and finishes itself, so Back does not return to the splash.
 */
package com.garvotix.music.splash.ui

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import com.garvotix.music.core.ui.ActivityAppCompatBase
import com.garvotix.music.core.ui.ActivityMain
import com.garvotix.music.splash.vm.VmActivitySplash
import org.koin.android.viewmodel.ext.android.viewModel

class ActivitySplash : ActivityAppCompatBase() {

    private val vm: VmActivitySplash by viewModel()

    private var catalogIsStarting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        vm.readyToStart.observe(this, Observer {
            if (it == true)
                startCatalog()
        })
    }

    private fun startCatalog() {
        // readyToStart can emit true more than once, so this flag stops this activity from
        // starting ActivityMain twice.
        if(catalogIsStarting)
            return
        catalogIsStarting = true
        startActivity(Intent(this, ActivityMain::class.java))
        finish()
    }
}
