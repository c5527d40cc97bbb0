/*
 * Runs a swipeable onboarding pager with a row of tab dots kept in step with it, a close button
 * that hides near the end, and a background effect chosen by BuildConfig.COMPANY: a parallax
 * scroll of a wide image, a color blend between pages, or nothing. Selecting the last dot, tapping
 * the close button or receiving the local "ACTION_CONTINUE_CLICKED" broadcast marks onboarding
 * passed in Prefs. The button and the broadcast also report completion to Analytics and finish the
 * activity. onboardingInterrupted starts true and is cleared only by reaching the last dot or by
 * the broadcast, so any other exit is reported as interrupted.
 */
package com.garvotix.music.onboarding.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.analytics.Analytics
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.ui.ActivityAppCompatBase
import com.garvotix.music.core.util.ThemeUtils
import com.garvotix.music.onboarding.adapter.OnboardingAdapter
import com.google.android.material.tabs.TabLayout

import kotlinx.android.synthetic.main.activity_onboarding.*
import org.koin.android.ext.android.inject

class ActivityOnboarding : ActivityAppCompatBase() {

    private val prefs: Prefs by inject()
    private val context: Context by inject()
    private val bm: LocalBroadcastManager by inject()
    private val themeUtils: ThemeUtils by inject()

    /**
     * Passed unchanged to onboardingCompleted, so its value at exit decides what analytics
     * records.
     */
    private var onboardingInterrupted = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme is set before setContentView so that the inflated views use it; any value
        // other than "light" gets the dark theme.
        if (prefs.theme == "light") {
            setTheme(R.style.AppTheme_Light)
        } else {
            setTheme(R.style.AppTheme_Dark)
        }
        setContentView(R.layout.activity_onboarding)


        // Three listed values get no background effect, and the else branch falls back to the
        // parallax effect.
        when (BuildConfig.COMPANY) {
            CompanyName.ZETMOBILE -> addPageChangeListener()
            CompanyName.TCELL     -> addTcellPageChangeListener()
            CompanyName.BEELINE,
            CompanyName.MEGAFON,
            CompanyName.KCELL     -> {}
            else                  -> addPageChangeListener()
        }

        val adapter = OnboardingAdapter(context)
        view_pager.adapter = adapter
        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Hides the close button on the last page, and on the second-to-last once the
                // swipe is past halfway. With 5 items: position 4 hides it; position 3 at offset
                // 0.6 hides it; position 3 at offset 0.4 shows it.
                if (position != (adapter.items.size - 1) && !(position == (adapter.items.size - 2)
                            && positionOffset > 0.5f)
                ) {
                    cross_button.visibility = View.VISIBLE
                } else {
                    cross_button.visibility = View.GONE
                }
            }

            override fun onPageSelected(position: Int) {
                // Moves the dots along with swipes and recolors the indicator to match the page
                // now shown.
                tab_dots.getTabAt(position)?.select()
                tab_dots.setSelectedTabIndicatorColor(adapter.items[position].tabColorId)
            }
        })

        tab_dots.addOnTabSelectedListener(object : TabLayout.BaseOnTabSelectedListener<TabLayout.Tab> {
            override fun onTabReselected(tab: TabLayout.Tab?) {}

            override fun onTabUnselected(tab: TabLayout.Tab?) {}

            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    // The guard skips selections that came from the pager itself, which would
                    // otherwise set the same page again.
                    if (it.position != view_pager.currentItem) {
                        view_pager.setCurrentItem(it.position, true)
                    }
                    // Reaching the last dot, by swipe or by tap, marks onboarding passed but
                    // leaves the activity open.
                    if (it.position == adapter.items.size - 1) {
                        prefs.setOnboardingPassed(true)
                        onboardingInterrupted = false
                    }
                }
            }
        })
        // One dot per item. TabLayout selects the first tab added, so onTabSelected fires for
        // position 0 at once, and with a single item that alone marks onboarding passed.
        for (i in adapter.items) {
            tab_dots.addTab(tab_dots.newTab())
        }
        // first() would throw on an empty list.
        if (!adapter.items.isEmpty()) {
            tab_dots.setSelectedTabIndicatorColor(adapter.items.first().tabColorId)
        }
        cross_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                closeOnboarding()
            }
        })

        Analytics.Onboarding.onboardingStarted()
    }

    /**
     * Back leaves without setting onboarding passed and reports whatever onboardingInterrupted
     * holds.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Analytics.Onboarding.onboardingCompleted(onboardingInterrupted)
    }

    private var receiverContinueClicked: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Clearing the flag before closeOnboarding makes this exit count as not interrupted.
            onboardingInterrupted = false
            closeOnboarding()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered here and unregistered in onPause, so the broadcast is handled only while the
        // activity is in the foreground, and each register is paired with one unregister.
        bm.registerReceiver(receiverContinueClicked, IntentFilter().apply {
            addAction("ACTION_CONTINUE_CLICKED")
        })
    }

    override fun onPause() {
        super.onPause()
        bm.unregisterReceiver(receiverContinueClicked)
    }

    /**
     * Shared by the close button and the receiver. The button leaves the flag as it is, so closing
     * before the last dot reports interrupted.
     */
    private fun closeOnboarding() {
        prefs.setOnboardingPassed(true)
        Analytics.Onboarding.onboardingCompleted(onboardingInterrupted)
        finish()
    }

    private fun addPageChangeListener() {
        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {}
            private var factor: Float = 0f

            private val background: ImageView = onboarding_block.findViewById(R.id.background)

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // The scroll is the pager's total offset times the factor, so the image moves from
                // one edge to the other across all pages. With pager width 1000, background 1800
                // and 5 pages, the factor is 800/4000 = 0.2. At position 2 with 500 px of offset,
                // scrollX = 2500 × 0.2 = 500.
                onboarding_block.scrollTo(
                    ((view_pager.width * position + positionOffsetPixels) * computeFactor()).toInt(),
                    0
                )
            }

            // Ratio of the background's overflow width to the pager's total scroll range, cached once non-zero
            private fun computeFactor(): Float {
                // The factor stays zero while the views are unmeasured or the adapter is null, so
                // it is computed again on each scroll until it becomes non-zero.
                if (factor != 0f) {
                    return factor
                }
                val adapter = view_pager.adapter
                if (adapter != null) {
                    factor = (background.width - view_pager.width).toFloat() / (view_pager.width * (adapter.count - 1))
                }
                return factor
            }

            override fun onPageScrollStateChanged(state: Int) {}

        })
    }

    private fun addTcellPageChangeListener() {
        view_pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {}

            private val defaultColor = ContextCompat.getColor(context, R.color.white)

            private val backgroundColors =
                listOf(
                    ContextCompat.getColor(context, R.color.onboarding_color_1),
                    ContextCompat.getColor(context, R.color.onboarding_color_2),
                    ContextCompat.getColor(context, R.color.onboarding_color_3),
                    ContextCompat.getColor(context, R.color.onboarding_color_4),
                    ContextCompat.getColor(context, R.color.onboarding_color_5),
                )

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // Blends from the current page's color to the next page's by positionOffset.
                // Positions past the five listed colors fall back to white.
                val fromColor = backgroundColors.getOrNull(position) ?: defaultColor
                val toColor = backgroundColors.getOrNull(position + 1) ?: defaultColor
                view_pager.setBackgroundColor(ColorUtils.blendARGB(fromColor, toColor, positionOffset))
            }

            override fun onPageScrollStateChanged(state: Int) {}

        })
    }
}
