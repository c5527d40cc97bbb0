/*
 * Drives the profile screen from a fresh app start through the catalog's settings menu and checks
 * both the screen and the stub server's state. The tests cover plan changes and sign-out, renewing
 * while unpaid, language, theme and offline switches, feedback, the header-enrichment check and
 * the in-app update offer. openSettings signs in a test number with the operator billing it or
 * not, then waits for the settings screen. The text, string and tap helpers all act on
 * app.current, so they follow the activity after each recreation. The default Locale is saved once
 * per test and restored after it.
 */
package com.garvotix.music.profile

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.garvotix.music.AppDriver
import com.garvotix.music.BuildConfig
import com.garvotix.music.R
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.EncodingUtils
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.util.AppUpdater
import com.garvotix.music.profile.ui.ActivateSubscriptionBottomSheetDialogFragment
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Locale

/** The profile screen and what it opens, from the app's start (Catalog -> Settings). */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    private val prefs get() = KoinJavaComponent.get(Prefs::class.java)
    /**
     * Captured when the test instance is made and restored in restoreLocale, so a language chosen
     * here does not carry into later tests in this JVM.
     */
    private val locale = Locale.getDefault()
    /**
     * Set by openSettings or startApp; the helpers below throw if a test uses them before either
     * has run.
     */
    private lateinit var app: AppDriver

    @After
    fun restoreLocale() = Locale.setDefault(locale)

    /**
     * Waiting for about_button confirms the settings screen is showing before a test goes on.
     */
    private fun openSettings(phone: String? = null, paid: Boolean = true) {
        app = startApp(phone, paid)
        app.click("menu_settings")
        assertTrue(app.workUntil { app.find("about_button") != null })
    }

    /**
     * Returns null when the view is absent or is not a TextView, so comparisons fail instead of
     * throwing.
     */
    private fun text(id: String) = (app.find(id) as? TextView)?.text?.toString()
    private fun string(id: Int) = app.current.getString(id)
    /**
     * Marks the view pressed, as a touch would, before clicking; throws if no view has that id.
     */
    private fun tap(id: String) = app.find(id)!!.run { isPressed = true; performClick() }

    @Test
    fun planChangesReachOperatorAndScreenThenSignOut() {
        openSettings("992900000101")
        assertEquals("+992 900000101", text("user_phone_textview"))
        assertEquals(string(R.string.profile_your_active_is_daily), text("your_active_subscription_textview"))
        // daily -> monthly through the "save" sheet
        app.click("subscription_button_renew")
        app.work(500)
        // single() requires exactly one sheet among the current activity's fragments.
        val sheet = (app.current as AppCompatActivity).supportFragmentManager.fragments
            .filterIsInstance<ActivateSubscriptionBottomSheetDialogFragment>().single()
        sheet.requireView().findViewById<View>(R.id.button_activate).performClick()
        assertTrue(app.workUntil { text("your_active_subscription_textview") == string(R.string.profile_your_active_is_monthly) })
        // The stub server's subscription must agree with what the screen shows.
        assertEquals("month", API.getSubStatus().periodType)
        // monthly -> daily through "Change plan"
        app.click("subscription_change")
        assertTrue(app.workUntil { app.find("ll_daily") != null })
        app.click("ll_daily")
        app.click("button_continue")
        assertTrue(app.workUntil { text("your_active_subscription_textview") == string(R.string.profile_your_active_is_daily) })
        assertEquals("day", API.getSubStatus().periodType)

        app.click("logout_button")
        assertTrue(app.workUntil { app.find("login_button") != null })
        assertFalse(Auth.isAuth())
        // After sign-out the subscription block is gone from the screen.
        assertNull(app.find("subscription_container"))
    }

    @Test
    fun renewWhileUnpaidOffersTopUpWays() {
        openSettings("992900000102", paid = false)
        assertEquals(string(R.string.user_profile_subscription_suspended), text("your_active_subscription_textview"))
        app.click("subscription_button_renew")
        // The dialog appears only after app work runs, so it is polled for rather than read at
        // once.
        assertTrue(app.workUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<View>(R.id.button_promised_payment).performClick()
        val dial = shadowOf(app.current).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        // The dial intent's data is a tel URI; schemeSpecificPart is the number without its
        // scheme.
        assertEquals("*120#", dial.data!!.schemeSpecificPart)
        dialog.findViewById<View>(R.id.tv_already_paid).performClick()
        // Tapping the already-paid text closes the dialog without starting anything.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun languageThemeAndOfflineMode() {
        openSettings("992900000103")
        // Russian, Tajik, then English again (items 2, 1, 0): the profile and the tabs read in the language chosen
        fun choose(item: Int, code: String, vararg texts: String) {
            app.click("change_language_button")
            app.work(300)
            val before = app.current
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
            assertTrue(app.workUntil { app.current !== before && app.find("language_textview") != null })
            assertEquals(code, prefs.language)
            for (text in texts) assertTrue(text, app.find("@$text") != null)
        }
        choose(2, "ru", "Русский", "Язык", "Тёмная тема", "Каталог", "Поиск")
        // server pages follow the language
        app.click("about_button")
        // The about page comes from the server, so its Russian opening shows that the request
        // carried the chosen language.
        assertTrue(app.workUntil { text("about_text")?.startsWith("О сервисе") == true })
        app.current.onBackPressed()
        assertTrue(app.workUntil { app.find("theme_switch") != null })
        choose(1, "tg", "Тоҷикӣ", "Забон", "Мавзӯи торик", "Феҳрист", "Ҷустуҷӯ")
        choose(0, "en", "English", "Language", "Dark theme", "Catalog", "Search")

        val theme = prefs.theme
        val themed = app.current
        tap("theme_switch")
        // A theme change also recreates the activity; the switch on the new instance must match
        // the stored theme.
        assertTrue(app.workUntil { app.current !== themed && app.find("theme_switch") != null })
        assertNotEquals(theme, prefs.theme)
        assertEquals(prefs.theme == "dark", (app.find("theme_switch") as SwitchCompat).isChecked)

        tap("offline_switch")
        // Turning offline on shows the offline label and stores the flag; turning it off removes
        // the label and clears the flag.
        assertTrue(app.workUntil { text("label_offline_mode_text") == string(R.string.label_offline_mode) })
        assertTrue(prefs.isOffline)
        tap("offline_switch")
        assertTrue(app.workUntil { app.find("label_offline_mode") == null })
        assertFalse(prefs.isOffline)
    }

    @Test
    fun feedbackNeedsBothFieldsThenReachesServer() {
        openSettings()
        app.click("feedback_button")
        assertTrue(app.workUntil { app.find("phone_edittext") != null })
        // Before typing, the phone field shows its mask.
        assertEquals("+992 XXXXXXXXX", text("phone_edittext"))
        app.type("message_edittext", "Great app")
        app.click("send_button")
        // With the phone field left empty, sending neither shows the done screen nor reaches the
        // server.
        app.work(500)
        assertNull(app.find("done_layout"))
        assertTrue(serverLog("feedback").none { "Great app" in it.toString() })

        app.type("phone_edittext", "992901234567")
        // The typed digits are shown with the plus sign and the space after the country code.
        assertEquals("+992 901234567", text("phone_edittext"))
        app.click("send_button")
        assertTrue(app.workUntil { app.find("done_layout") != null })
        // The server's feedback entry has the phone set off by spaces and ends with the message.
        assertTrue(serverLog("feedback").any { it.toString().run { contains(" 992901234567 ") && endsWith(": Great app") } })
        // After the done screen the app returns to settings on its own and marks feedback as sent.
        assertTrue(app.workUntil { app.find("about_button") != null })
        assertTrue(prefs.feedbackSent)
    }

    @Test
    fun feedbackLeftDuringItsDoneScreen() {
        openSettings()
        app.click("feedback_button")
        assertTrue(app.workUntil { app.find("phone_edittext") != null })
        app.type("message_edittext", "Thanks")
        app.type("phone_edittext", "992901234567")
        app.click("send_button")
        assertTrue(app.workUntil { app.find("done_layout") != null })
        app.current.onBackPressed()
        // Waits 3.5 s of app time after back is pressed during the done screen; settings must
        // still be the screen shown.
        app.work(3500)
        assertTrue(app.find("about_button") != null)
    }

    /** The test builds' "Add header" choice (TEST_HE is off here, so it is set as its picker does) reaches the HE check. */
    @Test
    fun chosenHeaderEnrichmentHeaderAnswersForItsAccount() {
        app = startApp("992900000104")
        // With an empty header choice no MSISDN hash is produced.
        prefs.heHeaderToAdd = ""
        assertNull(API.getMSISDNHashUnsafe())
        // The header is set to the MD5 hex of the signed-in number, and the server must resolve it
        // to that account.
        prefs.heHeaderToAdd = EncodingUtils.md5Hex("992900000104")
        val check = API.checkMsisdnHash(API.getMSISDNHashUnsafe()!!).value!!
        assertEquals(true, check.isValid)
        assertEquals("992900000104", check.user!!.phone)
    }

    /** The Play Store is not on these machines: Play Core's own test double stands in for it (its update flow needs the Store). */
    @Test
    fun inAppUpdateOfferedAtStartAndInProfile() {
        val store = FakeAppUpdateManager(RuntimeEnvironment.getApplication())
        // The fake reports an update whose version code is one above this build's.
        store.setUpdateAvailable(BuildConfig.VERSION_CODE + 1)
        AppUpdater.isUpdateAvailable = false   // initialised first, so its own manager doesn't replace this one
        val field = AppUpdater::class.java.getDeclaredField("appUpdateManager")
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        // Writes the fake straight into AppUpdater's static appUpdateManager through
        // sun.misc.Unsafe at the field's static base and offset, which also works if the field is
        // final.
        unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), store)

        app = startApp()
        // Runs 10.5 s of app time so the start-up update check has had the chance to show its
        // offer dialog.
        app.work(10500)
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(offer.isShowing)
        // Declining at start is not final: the profile's update row must still become visible.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // the profile's update row offers it again
        app.click("menu_settings")
        assertTrue(app.workUntil { app.find("version_update")?.visibility == View.VISIBLE })
    }
}
