/*
 * Builds the pages of a ViewPager onboarding flow and hands them to the pager on demand. When the
 * adapter is created, the companion's prepareElements picks a builder by the build's company and,
 * for some companies, the saved theme. That builder returns five page elements, each with an
 * image, a header, a description and colors, and they are stored once in items. instantiateItem
 * fills the shared page layout from items, replaces the description with a start button on the
 * last page, then applies per-company styling such as the Kcell gradient. Tapping that button
 * sends ACTION_CONTINUE_CLICKED through the injected LocalBroadcastManager rather than calling the
 * host directly.
 */
package com.garvotix.music.onboarding.adapter

import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.PagerAdapter
import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.data.CompanyName
import com.garvotix.music.core.data.legacy.Prefs
import kotlin.math.floor
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject

/**
 * The context is not kept. It is used only while items is initialised to resolve strings and
 * colors, so pages built later still show the texts and colors resolved at construction.
 */
class OnboardingAdapter(context: Context) : PagerAdapter(), KoinComponent {

    companion object {
        /**
         * This is the only broadcast the adapter sends, so a receiver in the host must filter on
         * this exact action string.
         */
        const val ACTION_CONTINUE_CLICKED = "ACTION_CONTINUE_CLICKED"

        /**
         * Beeline has its own builder, while Megafon, Tcell, Kcell and Zetmobile share one. Any
         * other company gets the common pages, which ignore prefs.
         */
        private fun prepareElements(context: Context, prefs: Prefs) = when (BuildConfig.COMPANY) {
            CompanyName.BEELINE -> prepareElementsBeeline(context, prefs)
            CompanyName.MEGAFON, CompanyName.TCELL,
            CompanyName.KCELL, CompanyName.ZETMOBILE -> prepareElementsMegafon(context, prefs)
            else -> prepareElementsCommon(context)
        }

        /**
         * Page n takes onboarding_color_n for both its header and its tab, so adding a page here
         * also needs a sixth color and a matching index.
         */
        private fun prepareElementsCommon(context: Context): ArrayList<PageElement> {
            val pageElements: ArrayList<PageElement> = ArrayList()
            val colors = listOf(
                ContextCompat.getColor(context, R.color.onboarding_color_1),
                ContextCompat.getColor(context, R.color.onboarding_color_2),
                ContextCompat.getColor(context, R.color.onboarding_color_3),
                ContextCompat.getColor(context, R.color.onboarding_color_4),
                ContextCompat.getColor(context, R.color.onboarding_color_5)
            )

            pageElements.add(
                PageElement(
                    context,
                    R.drawable.ic_onboarding_people_1,
                    R.string.onboarding_header_1,
                    R.string.onboarding_description_1,
                    colors[0],
                    colors[0]
                )
            )
            pageElements.add(
                PageElement(
                    context,
                    R.drawable.ic_onboarding_people_2,
                    R.string.onboarding_header_2,
                    R.string.onboarding_description_2,
                    colors[1],
                    colors[1]
                )
            )
            pageElements.add(
                PageElement(
                    context,
                    R.drawable.ic_onboarding_people_3,
                    R.string.onboarding_header_3,
                    R.string.onboarding_description_3,
                    colors[2],
                    colors[2]
                )
            )
            // Page four uses the String constructor because its description is a format string.
            // The literal "Demo Tunes" fills its first argument, and String.format uses the
            // default locale.
            val headerString = context.getString(R.string.onboarding_header_4)
            val descriptionString = String.format(context.getString(R.string.onboarding_description_4), "Demo Tunes")
            pageElements.add(
                PageElement(
                    R.drawable.ic_onboarding_people_4,
                    headerString,
                    descriptionString,
                    colors[3],
                    colors[3]
                )
            )
            pageElements.add(
                PageElement(
                    context,
                    R.drawable.ic_onboarding_people_5,
                    R.string.onboarding_header_5,
                    R.string.onboarding_description_5,
                    colors[4],
                    colors[4]
                )
            )

            return pageElements
        }

        /**
         * The colors depend on prefs.theme being exactly "light". Any other value, null included,
         * takes the second branch.
         */
        private fun prepareElementsBeeline(context: Context, prefs: Prefs): ArrayList<PageElement> {
            val pageElements: ArrayList<PageElement> = ArrayList()
            // Light theme gives text beeline_1 and tab beeline_2. Otherwise both text and tab are
            // beeline_2.
            val (textColor, tabColor) = if (prefs.theme == "light") {
                Pair(
                    ContextCompat.getColor(context, R.color.onboarding_color_beeline_1),
                    ContextCompat.getColor(context, R.color.onboarding_color_beeline_2)
                )
            } else {
                ContextCompat.getColor(context, R.color.onboarding_color_beeline_2).let { Pair(it, it) }
            }
            // Pages two and four are built from ready strings. Header two has operator_name
            // inserted, and description four has "Demo Tunes" inserted. The other pages pass
            // resource ids and let PageElement resolve them.
            val headerString2Custom =
                String.format(context.getString(R.string.onboarding_header_2_custom), context.getString(R.string.operator_name))
            val descriptionString4Custom =
                String.format(context.getString(R.string.onboarding_description_4_custom), "Demo Tunes")

            pageElements.add(
                PageElement(
                    context,
                    R.drawable.ic_onboarding_custom_1,
                    R.string.onboarding_header_1,
                    R.string.onboarding_description_1,
                    textColor,
                    tabColor
                )
            )
            pageElements.add(
                PageElement(
                    R.drawable.ic_onboarding_custom_2,
                    headerString2Custom,
                    context.getString(R.string.onboarding_description_2),
                    textColor,
                    tabColor
                )
            )
            pageElements.add(
                PageElement(
                    context,
                    R.drawable.ic_onboarding_custom_3,
                    R.string.onboarding_header_3,
                    R.string.onboarding_description_3,
                    textColor,
                    tabColor
                )
            )
            pageElements.add(
                PageElement(
                    R.drawable.ic_onboarding_custom_4,
                    context.getString(R.string.onboarding_header_4_custom),
                    descriptionString4Custom,
                    textColor,
                    tabColor
                )
            )
            pageElements.add(
                PageElement(
                    context,
                    R.drawable.ic_onboarding_custom_5,
                    R.string.onboarding_header_5,
                    R.string.onboarding_description_5,
                    textColor,
                    tabColor
                )
            )

            return pageElements
        }

        /**
         * Gives the same page texts and images as the Beeline builder. Both theme branches resolve
         * to white for text and tab, so the theme does not change the result here.
         */
        private fun prepareElementsMegafon(context: Context, prefs: Prefs): ArrayList<PageElement> {
            val pageElements: ArrayList<PageElement> = ArrayList()

            val (textColor, tabColor) = if (prefs.theme == "light") {
                Pair(
                    ContextCompat.getColor(context, R.color.white),
                    ContextCompat.getColor(context, R.color.white)
                )
            } else {
                ContextCompat.getColor(context, R.color.white).let { Pair(it, it) }
            }
            val headerString2Custom =
                String.format(context.getString(R.string.onboarding_header_2_custom), context.getString(R.string.operator_name))
            val descriptionString4Custom =
                String.format(context.getString(R.string.onboarding_description_4_custom), "Demo Tunes")

            pageElements.add(
                PageElement(
                    context,
                    R.drawable.ic_onboarding_custom_1,
                    R.string.onboarding_header_1,
                    R.string.onboarding_description_1,
                    textColor,
                    tabColor
                )
            )
            pageElements.add(
                PageElement(
                    R.drawable.ic_onboarding_custom_2,
                    headerString2Custom,
                    context.getString(R.string.onboarding_description_2),
                    textColor,
                    tabColor
                )
            )
            pageElements.add(
                PageElement(
                    context,
                    R.drawable.ic_onboarding_custom_3,
                    R.string.onboarding_header_3,
                    R.string.onboarding_description_3,
                    textColor,
                    tabColor
                )
            )
            pageElements.add(
                PageElement(
                    R.drawable.ic_onboarding_custom_4,
                    context.getString(R.string.onboarding_header_4_custom),
                    descriptionString4Custom,
                    textColor,
                    tabColor
                )
            )
            pageElements.add(
                PageElement(
                    context,
                    R.drawable.ic_onboarding_custom_5,
                    R.string.onboarding_header_5,
                    R.string.onboarding_description_5,
                    textColor,
                    tabColor
                )
            )

            return pageElements
        }
    }

    /**
     * Used only by the click listener on the last page.
     */
    private val bm: LocalBroadcastManager by inject()
    private val prefs: Prefs by inject()
    /**
     * This line must stay below prefs. Property initialisers run in declaration order, and reading
     * prefs before its delegate is set up would throw.
     */
    val items = prepareElements(context, prefs)

    /**
     * instantiateItem returns the inflated layout itself as the page key, so a view matches its
     * key only when it is that same layout.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj
    /**
     * Each builder adds exactly five elements, so the count is five and the last position is 4.
     */
    override fun getCount(): Int = items.size

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // obj is the layout returned by instantiateItem, which is why the cast to View holds.
        container.removeView(obj as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // attachToRoot is false so that inflate returns the page root rather than the container.
        // The root is added explicitly before returning.
        val layout = LayoutInflater.from(container.context).inflate(R.layout.onboarding_page, container, false)
        // Each id must exist in onboarding_page with the matching view type, or the cast throws.
        val headerTextView = layout.findViewById<View>(R.id.header) as TextView
        val descriptionTextView = layout.findViewById<View>(R.id.description) as TextView
        val pageImageView = layout.findViewById<View>(R.id.page_image) as ImageView
        val startListeningButton = layout.findViewById<View>(R.id.start_listening_button) as ImageView
        val startListeningTextView = layout.findViewById<View>(R.id.start_listening_textview) as TextView

        when (position) {
            // On the last page the description is hidden and never set, so that element's
            // descriptionString is not displayed.
            count - 1 -> {
                startListeningButton.visibility = View.VISIBLE
                startListeningTextView.visibility = View.VISIBLE
                descriptionTextView.visibility = View.GONE
                startListeningButton.setOnClickListener { bm.sendBroadcast(Intent(ACTION_CONTINUE_CLICKED)) }
            }
            else -> {
                startListeningButton.visibility = View.GONE
                startListeningTextView.visibility = View.GONE
                descriptionTextView.visibility = View.VISIBLE
                descriptionTextView.text = items[position].descriptionString
            }
        }

        headerTextView.text = items[position].headerString
        // headerColorId already holds a resolved color value from ContextCompat.getColor, so it
        // goes straight to setTextColor.
        headerTextView.setTextColor(items[position].headerColorId)
        pageImageView.setImageResource(items[position].pageImageResourceId)

        // Styling runs after the common content so it can override text color and background.
        // Beeline and other companies fall to the empty branch and keep the layout's defaults.
        when (BuildConfig.COMPANY) {
            CompanyName.TCELL -> {
                descriptionTextView.alpha = 1.0f
                descriptionTextView.setTextColor(ContextCompat.getColor(container.context, android.R.color.white))
            }
            CompanyName.KCELL -> {
                descriptionTextView.alpha = 1.0f
                descriptionTextView.setTextColor(ContextCompat.getColor(container.context, android.R.color.white))
                // This solid blue is replaced when the gradient background is assigned below, so
                // only the gradient stays visible.
                layout.setBackgroundColor(ContextCompat.getColor(container.context, R.color.blue))
                val defaultColor = ContextCompat.getColor(container.context, R.color.white)
                val colorsKcell = listOf(
                    ContextCompat.getColor(container.context, R.color.onboarding_color_kcell_1),
                    ContextCompat.getColor(container.context, R.color.onboarding_color_kcell_2),
                    ContextCompat.getColor(container.context, R.color.onboarding_color_kcell_3)
                )
                // Each page shows a slice of one gradient running across five pages
                val scale = 5.toFloat() / (colorsKcell.size - 1)
                // With three colors, scale is 2.5, so pages 0 to 4 cover color positions 0–0.4,
                // 0.4–0.8, 0.8–1.2, 1.2–1.6 and 1.6–2.0. startColorIndex is a page's left edge and
                // endColorIndex its right edge. The integer part picks two neighbouring colors and
                // the fraction the blend between them.
                val startColorIndex = position.toFloat() / scale
                val startColorIndexInt = startColorIndex.toInt()
                val endColorIndex = (position.toFloat() + 1.0f) / scale
                val endColorIndexInt = endColorIndex.toInt()
                // An index past the list falls back to white for the start color and to the last
                // color for the end color.
                val startColorLeft = colorsKcell.getOrNull(startColorIndexInt) ?: defaultColor
                val endColorLeft = colorsKcell.getOrNull(startColorIndexInt + 1) ?: colorsKcell.last()
                val startColorRight = colorsKcell.getOrNull(endColorIndexInt) ?: defaultColor
                // On page 4 the right edge is 2.0, which picks the last color. Index 3 is missing,
                // so the end also falls back to the last color and the edge is that color
                // unblended.
                val endColorRight = colorsKcell.getOrNull(endColorIndexInt + 1) ?: colorsKcell.last()
                // On page 2, the left edge 0.8 blends kcell_1 toward kcell_2 by 0.8. The right
                // edge 1.2 blends kcell_2 toward kcell_3 by about 0.2. Each page's right color
                // equals the next page's left color, so the gradient continues across swipes.
                val resultColorLeft = ColorUtils.blendARGB(startColorLeft, endColorLeft, startColorIndex - floor(startColorIndex))
                val resultColorRight = ColorUtils.blendARGB(startColorRight, endColorRight, endColorIndex - floor(endColorIndex))
                // LEFT_RIGHT puts resultColorLeft at the left edge and resultColorRight at the
                // right edge of the page.
                layout.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(resultColorLeft, resultColorRight))
            }
            CompanyName.ZETMOBILE -> {
                descriptionTextView.alpha = 1.0f
                descriptionTextView.setTextColor(ContextCompat.getColor(container.context, android.R.color.white))
            }
            CompanyName.MEGAFON -> {
                // Megafon replaces the layout background with a solid color and, like the others,
                // shows the description fully opaque in white.
                layout.setBackgroundColor(ContextCompat.getColor(container.context, R.color.onboarding_background_color))
                descriptionTextView.alpha = 1.0f
                descriptionTextView.setTextColor(ContextCompat.getColor(container.context, android.R.color.white))
            }
            else -> {
            }
        }

        // The pager shows only views the adapter has added to the container itself, since the
        // layout was inflated without attaching.
        container.addView(layout)

        return layout
    }

    /**
     * A mutable holder for one page. headerColorId and tabColorId carry resolved color values
     * rather than resource ids, and instantiateItem reads only headerColorId.
     */
    class PageElement(
        var pageImageResourceId: Int,
        var headerString: String,
        var descriptionString: String,
        var headerColorId: Int,
        var tabColorId: Int,
    ) {
        /**
         * Resolves the header and description string ids at once with the given context, so the
         * element keeps plain strings afterwards.
         */
        constructor(
            context: Context,
            pageImageResourceId: Int,
            headerStringId: Int,
            descriptionStringId: Int,
            headerColorId: Int,
            tabColorId: Int,
        ) : this(
            pageImageResourceId,
            context.getString(headerStringId),
            context.getString(descriptionStringId),
            headerColorId,
            tabColorId,
        )
    }
}
