/*
 * Runs the password step of the sign-in flow. Digits typed into the field become a list of ints
 * and go to the shared auth view model. That view model's live data then drives how the field,
 * hint, countdown text, resend button, progress bar and check mark look: the timer flag, remaining
 * seconds, received code, request state and check state. Both view models are scoped to the host
 * activity through sharedViewModel, so other fragments asking for them get the same instances.
 * Connectivity changes are passed on to the auth view model, and on reconnect the field's current
 * digits are sent again.
 */
package com.garvotix.music.auth.ui

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.garvotix.music.R
import com.garvotix.music.auth.vm.VmAuth
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.vm.VmNoInternet

import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * Implements KoinComponent so inject() can resolve ThemeUtils; the two view models come from the
 * activity scope instead.
 */
class FragmentAuthPassword : Fragment(), KoinComponent {

    private val vmAuth: VmAuth by sharedViewModel()
    private val vmNoInternet: VmNoInternet by sharedViewModel()
    /**
     * Resolves theme attributes to color ints and drawable resource ids for the styling below.
     */
    private val themeUtils: com.garvotix.music.core.util.ThemeUtils by inject()

    companion object {
        // Attaches an empty Bundle; nothing in this class reads arguments back.
        fun newInstance(): FragmentAuthPassword {
            val fragment = FragmentAuthPassword()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Passes false for attachToRoot because the fragment manager adds the returned view to the
     * container itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_auth_password, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<EditText>(R.id.password_edittext).addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // Rebuilds the whole list from the current text on every edit, so each change
                // sends the full password, not just the changed character. For example, "042"
                // sends [0, 4, 2], and clearing the field sends an empty list. Each character goes
                // through toString().toInt(), so the field is expected to hold digits only.
                vmAuth.setPassword(ArrayList(editable.map { it.toString().toInt() }))
            }

            override fun beforeTextChanged(charSequence: CharSequence, pos: Int, removed: Int, inserted: Int) {}

            override fun onTextChanged(charSequence: CharSequence, pos: Int, removed: Int, inserted: Int) {}
        })

        view.findViewById<ImageView>(R.id.get_new_password_button).setOnClickListener {
            // Only asks for a new password here; the spinner and countdown react later through the
            // requestPasswordState and timer observers.
            vmAuth.requestPassword()
        }

        // Fires when the running flag flips and reads the latest remaining seconds at that moment.
        // The countdown stays hidden once the check state is ACCEPTED, even if the timer is still
        // running.
        vmAuth.timerIsRunning().observe(this, Observer {
            (vmAuth.passwordProgressTime().value ?: 0).let { totalTimerSec ->
                showRemainingTime(
                    isRunning = it
                            && vmAuth.currentCheckPasswordState().value != VmAuth.CheckPasswordStatus.ACCEPTED,
                    // a negative remaining time falls back to 30 seconds
                    secondsRemains = if (totalTimerSec < 0) 30 else totalTimerSec
                )
            }
        })

        // Fires on every tick of the remaining seconds. The elvis binds tighter than &&, so a null
        // timer flag counts as not running. For example, 12 seconds with the flag true and state
        // CHECKING shows the 12-second text and disables the resend button.
        vmAuth.passwordProgressTime().observe(this, Observer {
            showRemainingTime(
                isRunning = vmAuth.currentCheckPasswordState().value != VmAuth.CheckPasswordStatus.ACCEPTED
                        && vmAuth.timerIsRunning().value ?: false,
                secondsRemains = it
            )
        })

        vmAuth.codeReceived().observe(this, Observer {
            if (it) {
                // Joins the stored digits back into text, e.g. [1, 2, 3, 4] becomes "1234".
                // Setting the text fires afterTextChanged, which passes the same digits to
                // setPassword; it ignores them while the check runs.
                this@FragmentAuthPassword.view!!.findViewById<EditText>(R.id.password_edittext)
                    .setText(vmAuth.password().joinToString(""))
            }
        })

        // Shows the spinner beside the resend button while a new password is being requested, and
        // hides it again when the state returns to NONE.
        vmAuth.requestPasswordState().observe(this, Observer {
            when(it) {
                VmAuth.RequestPasswordState.IN_PROGRESS -> {
                    this@FragmentAuthPassword.view!!.findViewById<ProgressBar>(R.id.get_new_password_progressbar)
                        .visibility = View.VISIBLE
                }

                VmAuth.RequestPasswordState.NONE -> {
                    this@FragmentAuthPassword.view!!.findViewById<ProgressBar>(R.id.get_new_password_progressbar)
                        .visibility = View.GONE
                }
            }
        })

        // The colors are resolved once per view creation and captured by the check-state observer
        // below, so a theme change needs the view to be recreated.
        val defaultEditTextColor = themeUtils.getColor(view.context, R.attr.text_color)
        val buttonTextColor = themeUtils.getColor(view.context, R.attr.button_text_color)
        val accentColor = themeUtils.getColor(view.context, R.attr.colorAccent)
        val currentContext = context
        // Falls back to 0, a fully transparent color int, when the fragment has no context.
        val redColor = currentContext?.let { ContextCompat.getColor(it, R.color.auth_edit_text_bottom_error) } ?: 0
        // Each branch restyles the field, hint, resend button, its label, the spinner and the
        // check mark for one check state. Values the view model sets while the view is not started
        // arrive once it starts.
        vmAuth.currentCheckPasswordState().observe(viewLifecycleOwner, Observer {
            when(it) {
                VmAuth.CheckPasswordStatus.ENTERING -> {
                    view.findViewById<EditText>(R.id.password_edittext).isEnabled = true
                    view.findViewById<EditText>(R.id.password_edittext).setTextColor(defaultEditTextColor)
                    view.findViewById<TextView>(R.id.edittext_hint).setTextColor(defaultEditTextColor)
                    currentContext?.let {
                        view.findViewById<EditText>(R.id.password_edittext).background
                            .setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
                    }
                    view.findViewById<TextView>(R.id.edittext_hint).setText(R.string.auth_enter_password_hint)
                    view.findViewById<TextView>(R.id.edittext_hint).alpha = 0.25f
                    view.findViewById<ImageView>(R.id.check_mark).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.get_new_password_button).alpha = 1f
                    view.findViewById<TextView>(R.id.get_new_password_textview).setText(R.string.auth_get_new_password)
                    view.findViewById<TextView>(R.id.get_new_password_textview).setTextColor(buttonTextColor)
                    view.findViewById<ProgressBar>(R.id.get_new_password_progressbar).visibility = View.GONE
                }

                // Locks both the input and the resend button while the server check runs, and
                // swaps the button label for the checking text with the spinner visible.
                VmAuth.CheckPasswordStatus.CHECKING -> {
                    view.findViewById<EditText>(R.id.password_edittext).isEnabled = false
                    view.findViewById<EditText>(R.id.password_edittext).setTextColor(defaultEditTextColor)
                    view.findViewById<TextView>(R.id.edittext_hint).setText(R.string.auth_enter_password_hint)
                    view.findViewById<TextView>(R.id.edittext_hint).setTextColor(defaultEditTextColor)
                    view.findViewById<TextView>(R.id.edittext_hint).alpha = 0.25f
                    view.findViewById<ImageView>(R.id.get_new_password_button).isEnabled = false
                    view.findViewById<ImageView>(R.id.get_new_password_button).alpha = 0.5f
                    view.findViewById<ImageView>(R.id.check_mark).visibility = View.GONE
                    view.findViewById<TextView>(R.id.get_new_password_textview).setText(R.string.auth_password_check)
                    view.findViewById<TextView>(R.id.get_new_password_textview).setTextColor(buttonTextColor)
                    view.findViewById<ProgressBar>(R.id.get_new_password_progressbar).visibility = View.VISIBLE
                }

                // Hides the hint, the countdown description and the resend button, and shows the
                // check mark. Because the timer observers test for ACCEPTED, later ticks call
                // showRemainingTime with isRunning false and keep the countdown hidden.
                VmAuth.CheckPasswordStatus.ACCEPTED -> {
                    view.findViewById<EditText>(R.id.password_edittext).isEnabled = false
                    currentContext?.let {
                        view.findViewById<EditText>(R.id.password_edittext).setTextColor(
                            accentColor)
                        view.findViewById<EditText>(R.id.password_edittext).background
                            .setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
                    }
                    view.findViewById<TextView>(R.id.edittext_hint).alpha = 0f
                    view.findViewById<TextView>(R.id.edittext_description).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.get_new_password_button).isEnabled = false
                    view.findViewById<ImageView>(R.id.get_new_password_button).alpha = 0f
                    view.findViewById<ImageView>(R.id.check_mark).visibility = View.VISIBLE
                    view.findViewById<TextView>(R.id.get_new_password_textview).setText(R.string.auth_password_confirmed)
                    view.findViewById<TextView>(R.id.get_new_password_textview).setTextColor(accentColor)
                    view.findViewById<ProgressBar>(R.id.get_new_password_progressbar).visibility = View.GONE
                }

                // Re-enables typing and tints the field and hint with the error color so the user
                // can correct the digits.
                VmAuth.CheckPasswordStatus.DECLINED -> {
                    view.findViewById<EditText>(R.id.password_edittext).isEnabled = true
                    currentContext?.let {
                        view.findViewById<EditText>(R.id.password_edittext).setTextColor(
                            ContextCompat.getColor(it, R.color.auth_edit_text_bottom_error))
                        view.findViewById<EditText>(R.id.password_edittext).background
                            .setColorFilter(ContextCompat.getColor(it, R.color.auth_edit_text_bottom_error),
                                PorterDuff.Mode.SRC_ATOP)
                    }
                    view.findViewById<TextView>(R.id.edittext_hint).setText(R.string.auth_password_wrong)
                    view.findViewById<TextView>(R.id.edittext_hint).setTextColor(redColor)
                    view.findViewById<TextView>(R.id.edittext_hint).alpha = 0.75f
                    // Only an explicit false re-enables resend. A null or true flag just dims the
                    // button to half alpha and leaves its enabled state as the timer observers set
                    // it.
                    if (vmAuth.timerIsRunning().value == false) {
                        view.findViewById<ImageView>(R.id.get_new_password_button).isEnabled = true
                        view.findViewById<ImageView>(R.id.get_new_password_button).alpha = 1f
                    } else {
                        view.findViewById<ImageView>(R.id.get_new_password_button).alpha = 0.5f
                    }
                    view.findViewById<ImageView>(R.id.check_mark).visibility = View.GONE
                    view.findViewById<TextView>(R.id.get_new_password_textview).setText(R.string.auth_get_new_password)
                    view.findViewById<TextView>(R.id.get_new_password_textview).setTextColor(buttonTextColor)
                    view.findViewById<ProgressBar>(R.id.get_new_password_progressbar).visibility = View.GONE
                }

                // Looks like ENTERING, but keeps resend dimmed and disabled because no request can
                // go out offline.
                VmAuth.CheckPasswordStatus.NO_INTERNET -> {
                    view.findViewById<EditText>(R.id.password_edittext).isEnabled = true
                    view.findViewById<EditText>(R.id.password_edittext).setTextColor(defaultEditTextColor)
                    view.findViewById<TextView>(R.id.edittext_hint).setTextColor(defaultEditTextColor)
                    view.findViewById<EditText>(R.id.password_edittext).background
                        .setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP)
                    view.findViewById<TextView>(R.id.edittext_hint).setText(R.string.auth_enter_password_hint)
                    view.findViewById<TextView>(R.id.edittext_hint).alpha = 0.25f
                    view.findViewById<ImageView>(R.id.check_mark).visibility = View.GONE
                    view.findViewById<ImageView>(R.id.get_new_password_button).alpha = 0.5f
                    view.findViewById<ImageView>(R.id.get_new_password_button).isEnabled = false
                    view.findViewById<TextView>(R.id.get_new_password_textview).setText(R.string.auth_get_new_password)
                    view.findViewById<TextView>(R.id.get_new_password_textview).setTextColor(buttonTextColor)
                    view.findViewById<ProgressBar>(R.id.get_new_password_progressbar).visibility = View.GONE
                }
                else -> {}
            }
        })
        // Forwards every connectivity change to the auth view model before acting on it, so that
        // view model knows the mode before the password is sent.
        vmNoInternet.internetMode.observe(viewLifecycleOwner, Observer {
            vmAuth.setInternetMode(it)
            if (it == VmNoInternet.ConnectionMode.CONNECTED) {
                // On reconnect, sends the field's current digits to setPassword again, using the
                // same character-to-int conversion as the text watcher.
                vmAuth.setPassword(ArrayList(view.findViewById<EditText>(R.id.password_edittext).text.map { it.toString().toInt() }))
            }

        })

        // Delegates to the activity's own back handling; nothing happens if the fragment is
        // already detached.
        view.findViewById<ImageView>(R.id.auth_back_button).setOnClickListener {
            activity?.onBackPressed()
        }
        // Picks the arrow drawable from a theme attribute so the icon follows the active theme.
        view.findViewById<ImageView>(R.id.auth_back_button)
            .setImageResource(themeUtils.getDrawable(view.context, R.attr.auth_left_arrow))
    }

    /**
     * While running, shows the countdown text and disables the resend button at half alpha.
     * Otherwise it hides the text and fully enables the button. For example, secondsRemains 17
     * puts 17 into the countdown string resource. If there is no context, the bare "%d" format
     * prints just "17".
     */
    private fun showRemainingTime(isRunning: Boolean, secondsRemains: Int) {
        if (isRunning) {
            view!!.findViewById<TextView>(R.id.edittext_description).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.edittext_description).text = String.format(
                context?.getString(R.string.auth_get_new_password_after_n_sec) ?: "%d", secondsRemains
            )
            view!!.findViewById<ImageView>(R.id.get_new_password_button).isEnabled = false
            view!!.findViewById<ImageView>(R.id.get_new_password_button).alpha = 0.5f
        } else {
            view!!.findViewById<TextView>(R.id.edittext_description).visibility = View.GONE
            view!!.findViewById<ImageView>(R.id.get_new_password_button).isEnabled = true
            view!!.findViewById<ImageView>(R.id.get_new_password_button).alpha = 1f
        }
    }

    // Focuses the password field and opens the keyboard after a short delay
    private fun showKeyboard() {
        // The input method service is looked up on the hosting activity.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE)
            as InputMethodManager
        // Handler() binds to the looper of the calling thread, here the main thread during
        // onResume. The 300 ms wait gives the window time to take focus before the keyboard is
        // requested.
        Handler().postDelayed({
            // The safe call skips the work if the view was destroyed before the delayed block
            // runs.
            view?.findViewById<EditText>(R.id.password_edittext)?.let {
                it.requestFocus()
                imm.showSoftInput(it, 0)
            }
        }, 300)
    }

    /**
     * Runs on every resume, so coming back to this screen focuses the field and opens the keyboard
     * again.
     */
    override fun onResume() {
        super.onResume()
        showKeyboard()
    }

}
