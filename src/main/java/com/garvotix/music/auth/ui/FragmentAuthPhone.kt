/*
 * Phone-number entry screen for sign-in, built on view models shared with the hosting activity.
 * Every edit to the number field passes through a PhoneChecker cycle of beforeChanges,
 * afterChanges and commit. When the checker reports a needed update, the fragment rewrites the
 * text and cursor and stores the new number in VmAuth. VmAuth's check-phone status then drives
 * which widgets are shown, enabled and tinted. The connection mode from VmNoInternet is forwarded
 * to VmAuth, and the keyboard is opened through a delayed post that onPause cancels.
 */
package com.garvotix.music.auth.ui

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.Rect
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

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer

import com.garvotix.music.R
import com.garvotix.music.auth.vm.VmAuth
import com.garvotix.music.auth.vm.VmAuth.CheckPhoneStatus
import com.garvotix.music.core.util.PhoneChecker
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.core.vm.VmNoInternet
import com.garvotix.music.core.vm.VmNoInternet.ConnectionMode

import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FragmentAuthPhone : Fragment(), KoinComponent {
    companion object {
        fun newInstance(): FragmentAuthPhone {
            val fragment = FragmentAuthPhone()
            val bundle = Bundle()
            // The Bundle is empty, so the fragment reads no arguments and takes its number from
            // VmAuth.
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * These view models are scoped to the activity, so the number and check status outlive this
     * fragment and are shared with whatever else uses them.
     */
    private val vmAuth: VmAuth by sharedViewModel()
    private val vmNoInternet by sharedViewModel<VmNoInternet>()
    private val themeUtils: ThemeUtils by inject()

    /**
     * The checker keeps state between the three TextWatcher callbacks, so it must see every edit
     * of this one field, in order.
     */
    private val checker = PhoneChecker()

    /**
     * Used only for the delayed keyboard runnable, which is posted to the looper of the thread
     * that builds the fragment.
     */
    private val handler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_auth_phone, container, false)
    }


    override fun onResume() {
        super.onResume()
        // The watcher is already attached by now, so this setText also runs through the checker
        // like a typed edit.
        requireView().findViewById<EditText>(R.id.phone_number_edittext)
            .setText(checker.formatPhoneNumber(vmAuth.phoneNumber()), TextView.BufferType.SPANNABLE)
        showKeyboard()
    }

    override fun onPause() {
        // Drops a pending keyboard runnable so it cannot call requireView once the fragment is no
        // longer resumed.
        handler.removeCallbacksAndMessages(null)
        super.onPause()
    }

    private fun showKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Delay so the field is laid out before focusing and opening the keyboard
        handler.postDelayed(object : Runnable {
            override fun run() {
                requireView().findViewById<EditText>(R.id.phone_number_edittext)?.apply {
                    requestFocus()
                    // The cursor goes to the position the checker last computed, not to the end of
                    // the text.
                    setSelection(checker.newSelection())
                    imm.showSoftInput(this, 0)
                }
            }
        }, 300L)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        showKeyboard()

        requireView().findViewById<EditText>(R.id.phone_number_edittext).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    checker.beforeChanges(s, start, count, after)
                    // Records whether a range was selected when the edit began, for the checker to
                    // use in its next steps.
                    requireView().findViewById<EditText>(R.id.phone_number_edittext)?.let { text ->
                        val isLong = text.selectionStart != text.selectionEnd
                        checker.spanIsLong = isLong
                    }
                }

                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    checker.afterChanges(s, start, before, count)
                }

                // setText inside this callback runs the watcher again, so the loop ends only when
                // the checker stops reporting needUpdate for the rewritten text.
                override fun afterTextChanged(s: Editable) {
                    checker.commit()
                    if (checker.needUpdate()) {
                        requireView().findViewById<EditText>(R.id.phone_number_edittext)?.let { it.setText(checker.newText()) }
                        // Selection is set after setText, because replacing the text moves the
                        // cursor.
                        requireView().findViewById<EditText>(R.id.phone_number_edittext)?.let { it.setSelection(checker.newSelection()) }
                        vmAuth.setPhoneNumber(checker.newPhone())
                    }
                }
            })

        // A tap moves the cursor to the position the checker picks from the tapped offset and the
        // current text.
        requireView().findViewById<EditText>(R.id.phone_number_edittext).setOnClickListener {
            requireView().findViewById<EditText>(R.id.phone_number_edittext).setSelection(
                checker.getRightSelection(requireView().findViewById<EditText>(R.id.phone_number_edittext).selectionStart,
                    requireView().findViewById<EditText>(R.id.phone_number_edittext).text)
            )
        }
        requireView().findViewById<EditText>(R.id.phone_number_edittext).setText(checker.formatPhoneNumber(vmAuth.phoneNumber()), TextView.BufferType.SPANNABLE)
        // The field is sized to the measured width of PhoneChecker.mask plus the left and right
        // padding, so it is exactly wide enough for the mask.
        val rect = Rect()
        requireView().findViewById<EditText>(R.id.phone_number_edittext).paint.getTextBounds(PhoneChecker.mask, 0, PhoneChecker.mask.length, rect)
        requireView().findViewById<EditText>(R.id.phone_number_edittext).width =
            rect.width() + requireView().findViewById<EditText>(R.id.phone_number_edittext).paddingLeft + requireView().findViewById<EditText>(R.id.phone_number_edittext).paddingRight
        // Read once here, so ENTERING can restore the plain text colour after ACCEPTED has tinted
        // it.
        val defaultEditTextColor = themeUtils.getColor(view.context, R.attr.text_color)
        vmAuth.currentCheckPhoneState().observe(this, Observer { state ->
            requireView().findViewById<EditText>(R.id.phone_number_edittext).background.clearColorFilter()
            when (state) {
                CheckPhoneStatus.ENTERING -> {
                    requireView().findViewById<EditText>(R.id.phone_number_edittext).isEnabled = true
                    requireView().findViewById<EditText>(R.id.phone_number_edittext).setTextColor(defaultEditTextColor)
                    requireView().findViewById<TextView>(R.id.edittext_hint).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.edittext_description).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.check_mark).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.number_check_text).visibility = View.GONE
                    requireView().findViewById<ProgressBar>(R.id.number_check_progress_bar).visibility = View.GONE
                }
                CheckPhoneStatus.ACCEPTED -> {
                    requireView().findViewById<EditText>(R.id.phone_number_edittext).isEnabled = false
                    val color = themeUtils.getColor(view.context, R.attr.colorAccent)
                    requireView().findViewById<EditText>(R.id.phone_number_edittext).setTextColor(color)
                    requireView().findViewById<EditText>(R.id.phone_number_edittext).background.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
                    requireView().findViewById<TextView>(R.id.edittext_hint).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.edittext_description).visibility = View.GONE
                    requireView().findViewById<ImageView>(R.id.check_mark).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.number_check_text).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.number_check_text).setText(R.string.auth_check_phone_confirmed)
                    requireView().findViewById<ProgressBar>(R.id.number_check_progress_bar).visibility = View.GONE
                }
                // CHECKING leaves the text colour as it was, so it keeps whatever colour the
                // previous state set.
                CheckPhoneStatus.CHECKING -> {
                    requireView().findViewById<EditText>(R.id.phone_number_edittext).isEnabled = false
                    requireView().findViewById<TextView>(R.id.edittext_hint).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.edittext_description).visibility = View.VISIBLE
                    requireView().findViewById<ImageView>(R.id.check_mark).visibility = View.GONE
                    requireView().findViewById<TextView>(R.id.number_check_text).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.number_check_text).setText(R.string.auth_check_phone_text)
                    requireView().findViewById<ProgressBar>(R.id.number_check_progress_bar).visibility = View.VISIBLE
                }
                else -> {}
            }
        })
        // Each connection change is passed on to VmAuth. On CONNECTED, the number held by the
        // checker is sent to VmAuth again.
        vmNoInternet.internetMode.observe(this, Observer { connectionMode ->
            vmAuth.setInternetMode(connectionMode)
            if (connectionMode == ConnectionMode.CONNECTED) {
                vmAuth.setPhoneNumber(checker.newPhone())
            }
        })
        requireView().findViewById<ImageView>(R.id.auth_back_button).setOnClickListener {
            activity?.onBackPressed()
        }
        // The arrow icon comes from a theme attribute, so it follows the current theme.
        requireView().findViewById<ImageView>(R.id.auth_back_button).setImageResource(themeUtils.getDrawable(view.context, R.attr.auth_left_arrow))
    }
}
