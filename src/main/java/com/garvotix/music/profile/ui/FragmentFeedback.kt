/*
 * Runs a feedback form. Each edit to the phone field is reformatted by a PhoneChecker and the
 * result goes to VmFragmentFeedback, the message text goes to the view model on every change, and
 * the send button asks the view model to send. The view model's FeedbackState LiveData then drives
 * the send button's look, the progress bar and a done screen, and after DONE the screen closes on
 * a delay. Connectivity from the activity-shared VmNoInternet is forwarded to the same view model.
 * While the view exists, the activity's bottom navigation and player are hidden and the window
 * resizes for the keyboard; onDestroyView undoes both.
 */
package com.garvotix.music.profile.ui

import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.TranslateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.ui.ViewPlayer
import com.garvotix.music.core.util.Dimens
import com.garvotix.music.core.util.PhoneChecker
import com.garvotix.music.core.vm.VmNoInternet
import com.garvotix.music.profile.vm.VmFragmentFeedback
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.koin.android.viewmodel.ext.android.sharedViewModel
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

class FragmentFeedback : Fragment(), KoinComponent {
    /**
     * prefs and vm come from Koin's inject(), so they are not tied to this fragment's lifecycle
     * the way an androidx view model would be.
     */
    private val prefs: Prefs by inject()

    /**
     * Set by close() so that repeated taps on the cross call onBackPressed only once; it is
     * cleared again if that call throws IllegalStateException.
     */
    private var isClosing = false

    private val vm: VmFragmentFeedback by inject()

    /**
     * sharedViewModel() gives the VmNoInternet scoped to the host activity, so this screen sees
     * the same connection state as other fragments.
     */
    private val vmNoInternet: VmNoInternet by sharedViewModel()

    /**
     * Visibility of the activity's player view, read in onViewCreated before
     * manageBottomElements(true) hides it; onDestroyView returns the player to this value.
     */
    private var playerIsVisible: Int = View.GONE

    companion object {
        /**
         * The arguments Bundle stays empty; the screen reads what it needs from Auth, prefs and
         * the view models.
         */
        fun newInstance(): FragmentFeedback {
            val args = Bundle()

            val fragment = FragmentFeedback()
            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Resize mode lets the layout shrink above the keyboard; onDestroyView switches to
        // ADJUST_PAN when the view goes.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // If the fragment still holds a view, that view is returned instead of inflating a new
        // one.
        return view ?: inflater.inflate(R.layout.fragment_feedback, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Theme changes run only while a context is available. Any theme value other than "dark"
        // gets the light drawables and colours, and only the light branch tints the cross icon.
        context?.let { context ->

            // set theme
            if (prefs.theme == "dark") {
                requireView().findViewById<LinearLayout>(R.id.feedback_edittext_phone_container)
                    .background = ContextCompat.getDrawable(context, R.drawable.bg_feedback_edittext_dark)
                requireView().findViewById<LinearLayout>(R.id.feedback_edittext_message_container)
                    .background = ContextCompat.getDrawable(context, R.drawable.bg_feedback_edittext_dark)
                requireView().findViewById<TextView>(R.id.feedback_fields_required)
                    .setTextColor(ContextCompat.getColor(context, R.color.dark_feedback_fields_required))
            } else {
                requireView().findViewById<LinearLayout>(R.id.feedback_edittext_phone_container)
                    .background = ContextCompat.getDrawable(context, R.drawable.bg_feedback_edittext_light)
                requireView().findViewById<LinearLayout>(R.id.feedback_edittext_message_container)
                    .background = ContextCompat.getDrawable(context, R.drawable.bg_feedback_edittext_light)

                requireView().findViewById<TextView>(R.id.feedback_fields_required)
                    .setTextColor(ContextCompat.getColor(context, R.color.light_feedback_fields_required))

                requireView().findViewById<ImageView>(R.id.cross_button)
                    .setColorFilter(ContextCompat.getColor(context, R.color.light_icon_tint), PorterDuff.Mode.SRC_ATOP)
            }
        }

        // set actionbar
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_left_arrow_light)
        // The keyboard is hidden before going back so it does not stay open over the previous
        // screen.
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            hideKeyboard()
            activity?.onBackPressed()
        }

        // A tap anywhere in the message box, not only on the field itself, focuses the message
        // EditText and asks for the keyboard.
        requireView().findViewById<LinearLayout>(R.id.feedback_edittext_message_container).setOnClickListener {
            requireView().findViewById<EditText>(R.id.message_edittext)?.run {
                requestFocus()
                (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(this, 0)
            }
        }

        requireView().findViewById<EditText>(R.id.phone_edittext).addTextChangedListener(object : TextWatcher {
            // Before each edit the checker gets the old text and the range being replaced.
            // spanIsLong records whether a selection of one or more characters is being replaced.
            override fun beforeTextChanged(s: CharSequence, indexStart: Int, countOfSymbolsToBeReplaced: Int, countOfSymbolsToBeAdded: Int) {
                checker.beforeChanges(s, indexStart, countOfSymbolsToBeReplaced, countOfSymbolsToBeAdded)
                requireView().findViewById<EditText>(R.id.phone_edittext)?.run {
                    checker.spanIsLong = selectionStart != selectionEnd
                }
            }

            override fun onTextChanged(sequence: CharSequence, start: Int, before: Int, count: Int) {
                checker.afterChanges(sequence, start, before, count)
            }

            // When the checker reports a change, setText fires this watcher again, so the nested
            // pass also goes through the checker. Only after that are the cursor and the view
            // model's phone set from it.
            override fun afterTextChanged(editable: Editable) {
                checker.commit()
                if (checker.needUpdate()) {
                    requireView().findViewById<EditText>(R.id.phone_edittext)?.setText(checker.newText())
                    requireView().findViewById<EditText>(R.id.phone_edittext)?.setSelection(checker.newSelection())
                    vm.setFeedbackPhone(checker.newPhone())
                }
            }
        })
        // A tap moves the cursor to whatever position checker.getRightSelection picks for the
        // current cursor and text.
        requireView().findViewById<EditText>(R.id.phone_edittext).setOnClickListener {
            requireView().findViewById<EditText>(R.id.phone_edittext).run { setSelection(checker.getRightSelection(selectionStart, text)) }
        }

        // Keeps only the digits of the signed-in user's phone, each as a separate Int; for
        // example, "+1 (23)" gives [1, 2, 3]. If there is no user or no phone, the list is empty.
        val countryCodeDigitsOnly: List<Int> =
            Auth.getUser()?.phone?.filter { it.isDigit() }?.map { it.toString().toInt() }
                ?: listOf()
        // The formatted number is set as spannable text, and this also runs through the phone
        // watcher above.
        requireView().findViewById<EditText>(R.id.phone_edittext).setText(checker.formatPhoneNumber(countryCodeDigitsOnly), TextView.BufferType.SPANNABLE)
        // The keyboard is requested for the phone field only when the view model's phone does not
        // have PhoneChecker.digitsCount characters.
        showKeyboard(vm.getFeedbackPhone().length != PhoneChecker.digitsCount)

        requireView().findViewById<EditText>(R.id.message_edittext).addTextChangedListener(object : TextWatcher {
            // Lets the hide animation run only on the first non-blank edit after a blank one,
            // while showDescription runs on every edit that leaves the text blank.
            private var alreadyHidden = false

            override fun afterTextChanged(editable: Editable) {
                editable.toString().also {
                    vm.setMessage(it)

                    if (it.isBlank()) {
                        showDescription()
                        alreadyHidden = false
                    } else {
                        if (!alreadyHidden) {
                            hideDescription()
                            alreadyHidden = true
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        // Sending is left to the view model; its progress and result come back through
        // feedbackState below.
        requireView().findViewById<LinearLayout>(R.id.send_button).setOnClickListener { vm.sendFeedback() }

        requireView().findViewById<ImageView>(R.id.cross_button).setOnClickListener { close() }

        // The observer is tied to the view's lifecycle, so it is removed with the view;
        // handlers use requireView() and assume a view exists.
        vm.feedbackState().observe(viewLifecycleOwner, object : Observer<VmFragmentFeedback.FeedbackState> {
            override fun onChanged(feedbackState: VmFragmentFeedback.FeedbackState) {
                feedbackState?.let { state ->
                    when (state) {
                        // NOT_READY and READY differ only in the send button's alpha, which is 0.5
                        // for NOT_READY and 1.0 for READY.
                        VmFragmentFeedback.FeedbackState.NOT_READY -> {
                            requireView().findViewById<ProgressBar>(R.id.send_progress_bar).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.send_button).alpha = 0.5f
                            requireView().findViewById<ConstraintLayout>(R.id.done_layout).visibility = View.GONE
                        }

                        VmFragmentFeedback.FeedbackState.READY -> {
                            requireView().findViewById<ProgressBar>(R.id.send_progress_bar).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.send_button).alpha = 1.0f
                            requireView().findViewById<ConstraintLayout>(R.id.done_layout).visibility = View.GONE
                        }

                        // SENDING leaves the button's alpha as it was and shows the progress bar
                        // with the sending text.
                        VmFragmentFeedback.FeedbackState.SENDING -> {
                            hideKeyboard()
                            requireView().findViewById<ProgressBar>(R.id.send_progress_bar).visibility = View.VISIBLE
                            requireView().findViewById<TextView>(R.id.send_button_status).setText(R.string.feedback_is_being_sent)
                            requireView().findViewById<ConstraintLayout>(R.id.done_layout).visibility = View.GONE
                        }

                        VmFragmentFeedback.FeedbackState.DONE -> {
                            requireView().findViewById<ProgressBar>(R.id.send_progress_bar).visibility = View.GONE
                            requireView().findViewById<TextView>(R.id.send_button_status).text = ""
                            requireView().findViewById<ConstraintLayout>(R.id.done_layout).visibility = View.VISIBLE
                            hideKeyboard()
                            requireView().findViewById<AppBarLayout>(R.id.appbar).visibility = View.GONE
                            // Shows the done screen for 3000 ms before DoneRunnable pops the
                            // fragment. The Handler is not cancelled; once the view is gone,
                            // DoneRunnable does nothing.
                            Handler().postDelayed(DoneRunnable(), 3000)
                        }

                        // The toast shows the enum constant's name, here "ERROR", rather than a
                        // string resource.
                        VmFragmentFeedback.FeedbackState.ERROR -> {
                            requireView().findViewById<ProgressBar>(R.id.send_progress_bar).visibility = View.GONE
                            requireView().findViewById<LinearLayout>(R.id.send_button).alpha = 1.0f
                            requireView().findViewById<TextView>(R.id.send_button_status).text = ""
                            requireView().findViewById<ConstraintLayout>(R.id.done_layout).visibility = View.GONE
                            Toast.makeText(requireContext(), state.name, Toast.LENGTH_SHORT).show()
                        }
                        else -> {}
                    }
                }
            }
        })

        // Only NO_INTERNET and CONNECTED are forwarded to the view model; any other mode leaves it
        // unchanged.
        vmNoInternet.internetMode.observe(viewLifecycleOwner, object : Observer<VmNoInternet.ConnectionMode> {
            override fun onChanged(connectionMode: VmNoInternet.ConnectionMode) {
                if (connectionMode == VmNoInternet.ConnectionMode.NO_INTERNET) {
                    vm.onConnectionChanged(false)
                } else if (connectionMode == VmNoInternet.ConnectionMode.CONNECTED) {
                    vm.onConnectionChanged(true)
                }
            }
        })

        /* remember state of the player element and hide it initially, show after restoring if the element was visible before */
        playerIsVisible = activity?.findViewById<ViewPlayer>(tj.tcell.music.R.id.player_view)?.visibility ?: View.GONE
        // The stub in this layout takes the player's recorded visibility, so a visible player is
        // matched by a visible stub.
        requireView().findViewById<LinearLayout>(R.id.player_stub).visibility = playerIsVisible

        // This must come after playerIsVisible is read, because it sets the player GONE and the
        // read would then always give GONE.
        manageBottomElements(true)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // This undoes the ADJUST_RESIZE from onCreateView, and the next call restores the bottom
        // navigation and the player.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        manageBottomElements(false)
    }

    private fun showKeyboard(needEnterPhone: Boolean) {
        val imm: InputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The focus and keyboard request waits 300 ms. The field is looked up through view?, so
        // nothing happens if the view is destroyed by then, and the cursor is put at
        // checker.newSelection().
        Handler().postDelayed(object : Runnable {
            override fun run() {
                if (needEnterPhone) {
                    view?.findViewById<EditText>(R.id.phone_edittext)?.run {
                        requestFocus()
                        setSelection(checker.newSelection())
                        imm.showSoftInput(this, 0)
                    }
                }
            }
        }, 300)
    }

    /**
     * Hides the keyboard using the activity window's decor view token, so it works whichever field
     * has focus.
     */
    internal fun hideKeyboard() {
        activity?.let {
            (it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.let { imm ->
                imm.hideSoftInputFromWindow(it.window?.decorView?.windowToken, 0)
            }
        }
    }

    /**
     * Leaves the screen through the activity's back handling; isClosing makes calls that arrive
     * while a close is under way return at once.
     */
    internal fun close() {
        if (isClosing) return
        isClosing = true

        // On IllegalStateException the flag is reset so a later tap can try again.
        try {
            activity?.onBackPressed()
        } catch (e: IllegalStateException) {
            isClosing = false
            e.printStackTrace()
        }
    }

    /**
     * Holds the phone field's edit state across the watcher callbacks. Property initializers run
     * at construction, so it exists before onViewCreated uses it even though it is declared below.
     */
    private val checker = PhoneChecker()

    private fun hideDescription() {
        // Slides the description up by its top plus its height. For example, top 20 px and height
        // 60 px give -80 px, which moves it fully above its parent's top edge, and fillAfter keeps
        // it there.
        with(TranslateAnimation(0F, 0F, 0F, -(requireView().findViewById<TextView>(R.id.feedback_description).height + requireView().findViewById<TextView>(R.id.feedback_description).top).toFloat())) {
            duration = hideAnimationDuration
            fillAfter = true

            requireView().findViewById<TextView>(R.id.feedback_description).startAnimation(this)
        }

        // After the same 300 ms it is set GONE so the space it took is freed; view? makes this do
        // nothing once the view is destroyed.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                view?.findViewById<TextView>(R.id.feedback_description)?.visibility = View.GONE
            }
        }, hideAnimationDuration)
    }

    private fun showDescription() {
        // The description must be VISIBLE before the animation starts, since hideDescription may
        // have set it GONE. It then slides from the hidden offset back to 0.
        requireView().findViewById<TextView>(R.id.feedback_description).visibility = View.VISIBLE
        with(TranslateAnimation(0F, 0F, -(requireView().findViewById<TextView>(R.id.feedback_description).height + requireView().findViewById<TextView>(R.id.feedback_description).top).toFloat(), 0F)) {
            duration = hideAnimationDuration
            fillAfter = true

            requireView().findViewById<TextView>(R.id.feedback_description).startAnimation(this)
        }
    }

    /**
     * With enable true, the activity's bottom navigation and player are hidden for this screen.
     * With false, the navigation is shown again and the player returns to playerIsVisible.
     */
    private fun manageBottomElements(enable: Boolean) {
        val bottomNavigation: BottomNavigationView? = activity?.findViewById(tj.tcell.music.R.id.navigation)
        val player: ViewPlayer? = activity?.findViewById(tj.tcell.music.R.id.player_view)

        val offlineModeLabel: RelativeLayout? = activity?.findViewById(tj.tcell.music.R.id.label_offline_mode)
        val offlineModeLabelText: TextView? = activity?.findViewById(tj.tcell.music.R.id.label_offline_mode_text)

        // show offline-mode
        if (offlineModeLabel?.visibility == View.VISIBLE) {
            // In both directions, a visible offline-mode label has its scale, offset and text
            // alpha reset at once, with zero duration.
            offlineModeLabel.animate().scaleY(1f).translationY(0f).setDuration(0)
            offlineModeLabelText?.animate()?.alpha(1f)?.setDuration(0)
        }

        // With the player and navigation gone, the offline label's margins are all set to zero.
        if (enable) {
            // hide all
            (offlineModeLabel?.layoutParams as ConstraintLayout.LayoutParams).setMargins(0, 0, 0, 0)
            bottomNavigation?.visibility = View.GONE
            player?.visibility = View.GONE
        } else {
            // show all back, except offline-mode
            bottomNavigation?.visibility = View.VISIBLE
            player?.visibility = playerIsVisible

            // When the player is back, the offline label gets a 50 dp bottom margin so it sits
            // above the player.
            if (playerIsVisible == View.VISIBLE) {
                (offlineModeLabel?.layoutParams as ConstraintLayout.LayoutParams).setMargins(0, 0, 0, Dimens.dpToPx(context!!, 50))
            }
        }
    }

    /**
     * Used as the length of both description animations and as the delay before the description is
     * set GONE.
     */
    private val hideAnimationDuration = 300L

    /**
     * Hides the done screen and leaves the fragment. Posted after a delay, it can run once the
     * view is gone, and then does nothing.
     */
    private inner class DoneRunnable : Runnable {
        override fun run() {
            val root = view ?: return
            root.findViewById<ConstraintLayout>(R.id.done_layout).visibility = View.GONE
            requireActivity().onBackPressed()
        }
    }
}
