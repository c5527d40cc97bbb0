package com.garvotix.music.core.util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.crashlytics.android.Crashlytics
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Prefs
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Updater class. Tries to update the app if there is any available updates
 * on playstore. It gives a dialog for the user to choose or not to update
 * the app. Based on the choice, starts downloading the update. And lastly
 * shows a snackbar once the update has been downloaded.
 */
object AppUpdater : KoinComponent {

    var isUpdateAvailable = false
    private lateinit var listener: InstallStateUpdatedListener
    private var snackbarWasShown = false

    private val context: Context by inject()
    private val prefs: Prefs by inject()
    private val appUpdateManager = AppUpdateManagerFactory.create(context)

    fun showUpdateStartedToast() {
        val updateStartedString = context.getString(R.string.update_downloading_text)
        ToastUtils.showToastBasedOnTheme(context, arrayListOf(updateStartedString), Toast.LENGTH_LONG)
    }

    /**
     * Checks for any available updates on Play. If a downloaded update is waiting to be
     * installed, initiates completeUpdate method which installs the newer version.
     *
     * @param askConfirmation is boolean parameter indicating that whether the updates should
     * be downloaded automatically in the background, or a dialog will ask to choose
     *
     * @param activity is used for the dialog, the update flow and the snackbar container
     */
    fun checkUpdate(askConfirmation: Boolean, activity: Activity) {

        // Replaced on every call: the previous listener is unregistered first, so only the
        // latest one stays registered and completeUpdate unregisters it.
        if (::listener.isInitialized) {
            appUpdateManager.unregisterListener(listener)
        }
        listener = InstallStateUpdatedListener { state ->
            if (state.installStatus() == InstallStatus.DOWNLOADED) {
                // Persisted so a later checkUpdate can install a download finished while the app
                // was closed.
                prefs.updateInstallAvailable = true
                val container = activity.findViewById<View>(tj.tcell.music.R.id.container)
                showSnackbar(container)
            }
        }

        appUpdateManager.registerListener(listener)

        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                val hasUpdate = appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE

                if (hasUpdate) {
                    isUpdateAvailable = true
                    // The dialog is offered once until completeUpdate clears updateWasSuggested;
                    // with askConfirmation true and the flag already set, nothing happens.
                    if (askConfirmation && !prefs.updateWasSuggested) {
                        val builder = if (prefs.theme == "light") {
                            AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AppTheme_Light))
                        } else {
                            AlertDialog.Builder(ContextThemeWrapper(activity, R.style.AppTheme_Dark))
                        }
                        val updateAvailable = context.getString(R.string.update_available)
                        builder.setTitle(String.format(updateAvailable, context.getString(R.string.app_name)))
                            .setMessage(R.string.update_confirmation)
                            .setNegativeButton(R.string.no) { _, _ ->
                                val updateToast = context.getString(R.string.update_later)
                                ToastUtils.showToastBasedOnTheme(context, arrayListOf(updateToast), Toast.LENGTH_LONG)
                            }.setPositiveButton(R.string.yes) { _, _ ->
                                appUpdateManager.startUpdateFlowForResult(
                                    appUpdateInfo,
                                    AppUpdateType.FLEXIBLE,
                                    activity,
                                    3
                                )
                            }
                        val dialog = builder.create()
                        if (prefs.theme == "light") {
                            dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.light_dialog_background)))
                        } else {
                            dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(context, R.color.dark_dialog_background)))
                        }
                        // Handler on the calling thread's looper; the 10 second delay runs on the
                        // main thread when checkUpdate is called from an activity.
                        val handler = Handler()
                        handler.postDelayed({
                            // The activity may be gone by the time the delay ends, and showing a
                            // dialog on it would fail.
                            if (!activity.isDestroyed) {
                                dialog.show()
                                // Marked only after the dialog is actually shown, so a skipped
                                // dialog is offered again next time.
                                prefs.updateWasSuggested = true
                            }
                        }, 10_000L)
                    } else if (!askConfirmation) {
                        // Without confirmation the flexible flow starts at once; 3 is the request
                        // code passed back to the activity's result callback.
                        appUpdateManager.startUpdateFlowForResult(
                            appUpdateInfo,
                            AppUpdateType.FLEXIBLE,
                            // current activity
                            activity,
                            3
                        )
                    }

                } else {
                    isUpdateAvailable = false
                }
            }
            .addOnFailureListener { e ->
                Crashlytics.logException(e)
            }

        // Runs before the asynchronous info query returns, installing an already downloaded update
        // straight away.
        if (prefs.updateInstallAvailable) {
            completeUpdate()
        }
    }

    /* Displays the snackbar notification and call to action. */
    private fun showSnackbar(container: View) {
        // Repeated DOWNLOADED events within the snackbar's 5000 ms lifetime would otherwise stack
        // snackbars.
        if (snackbarWasShown){
            return
        }

        val downloadedString = context.getString(R.string.update_downloaded)

        SnackbarUtils
            .showSnackbarBasedOnTheme(
                container, downloadedString,
                5000,
                context.getString(R.string.update_install),
                View.OnClickListener { completeUpdate() }
            )
        snackbarWasShown = true
        // Reset after the same 5000 ms as the snackbar duration, so a new event after it closes
        // can show it again.
        Handler().postDelayed({ snackbarWasShown = false }, 5000)
    }

    /* Unregisters the listener of the manager, resets the update flags and completes the update. */
    private fun completeUpdate() {
        // Unregistering first keeps further state events from reaching a listener tied to an
        // activity about to be replaced by the install.
        appUpdateManager.unregisterListener(listener)
        // Clearing both flags before install means the next version starts with a fresh suggestion
        // and no pending install.
        prefs.updateWasSuggested = false
        prefs.updateInstallAvailable = false
        appUpdateManager.completeUpdate()
    }

}
