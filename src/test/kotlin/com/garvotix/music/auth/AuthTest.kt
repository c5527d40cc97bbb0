/*
 * Tests sign-in end to end. Each test opens the auth activity from My music's sign-in button on a
 * signed-out app, enters a phone number, and reads the code the stub server issued for it. The
 * server field starts the server and sets the API address as the test object is built, before
 * start creates the driver. Countdown checks compare the seconds shown before and after a pass,
 * allowing one second either way. Connectivity is changed through the ConnectivityManager shadow,
 * together with a CONNECTIVITY_ACTION broadcast that lets the app notice the change.
 */
package com.garvotix.music.auth

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.widget.EditText
import android.widget.TextView
import com.garvotix.music.AppDriver
import com.garvotix.music.R
import com.garvotix.music.TestServer
import com.garvotix.music.auth.ui.ActivityAuth
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** Sign-in (TCELL: welcome/terms -> phone -> SMS code), opened from My music's "Sign in" like a user does. */
@RunWith(RobolectricTestRunner::class)
class AuthTest {
    private val server = TestServer.server
    private lateinit var app: AppDriver

    @Before
    fun start() {
        // Clears any signed-in user from an earlier test and marks onboarding as passed.
        Auth.setUser(null, false)
        KoinJavaComponent.get(Prefs::class.java).setOnboardingPassed(true)
        app = AppDriver()
        assertTrue(app.until { app.find("nav_my_music") != null })
        app.click("nav_my_music")
        assertTrue(app.until { app.find("authorize_button") != null })
        app.click("authorize_button")
        assertTrue(app.until { app.current is ActivityAuth })
    }

    private fun text(id: String) = (app.find(id) as? TextView)?.text?.toString()
    private fun string(id: Int) = app.current.getString(id)
    /**
     * Takes the first run of digits in the description as the seconds left. It throws if there is
     * no description or no number in it.
     */
    private fun secondsLeft() = Regex("\\d+").find(text("edittext_description")!!)!!.value.toInt()

    /** Accepts the terms if shown, enters the phone and waits for the code screen. */
    private fun toCodeScreen(phone: String) {
        // click returns true only when the terms screen's continue button was found, so a screen
        // without terms goes straight to the phone field.
        if (app.click("continue_button")) app.pass(500)
        app.type("phone_number_edittext", phone)
        assertTrue(app.until { app.find("password_edittext") != null })
    }

    @Test
    fun wrongCodeIsRefusedAndRightCodeSignsIn() {
        toCodeScreen("+992901234567")
        app.click("get_new_password_button")
        assertTrue(app.until { server.smsCode("992901234567") != null && text("edittext_description") != null })
        val before = secondsLeft()
        app.pass(3000)
        // 3000 ms of looper time should take the countdown down by 3. The range also accepts 2 or
        // 4.
        assertTrue(secondsLeft() in before - 4..before - 2)
        val code = server.smsCode("992901234567")!!
        // Picks a code that surely differs from the real one.
        app.type("password_edittext", if (code == "0000") "1111" else "0000")
        assertTrue(app.until { text("edittext_hint") == string(R.string.auth_password_wrong) })
        assertFalse(Auth.isAuth())
        val auth = app.current
        app.type("password_edittext", code)
        assertTrue(app.until { auth.isFinishing })
        // A correct code finishes the auth activity with RESULT_OK and stores the user's phone.
        assertEquals(Activity.RESULT_OK, shadowOf(auth).resultCode)
        assertEquals("992901234567", Auth.getUser().phone)
        assertTrue(KoinJavaComponent.get(Prefs::class.java).rulesAccepted)
    }

    @Test
    fun termsLinkBackAndEmptyOrShortNumber() {
        val link = (app.find("description_textview") as TextView).let { tv ->
            (tv.text as android.text.Spanned).getSpans(0, tv.text.length, android.text.style.ClickableSpan::class.java).single().onClick(tv)
            // The started intent is read at once, before any pass, because AppDriver's follow
            // would take it off the queue.
            shadowOf(app.current).nextStartedActivity
        }
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertTrue(link.dataString!!.endsWith("slug=oferta_mobile"))
        app.current.onBackPressed()
        app.pass(500)
        assertFalse(app.current is ActivityAuth)

        app.click("authorize_button")
        assertTrue(app.until { app.current is ActivityAuth })
        app.click("continue_button")
        app.pass(500)
        // An empty or too short number leaves the field enabled and never opens the code screen.
        for (input in listOf("", "+99293765")) {
            app.type("phone_number_edittext", input)
            app.pass(2000)
            assertTrue((app.find("phone_number_edittext") as EditText).isEnabled)
            assertNull(app.find("password_edittext"))
        }
        toCodeScreen("+992937654321")
        app.click("get_new_password_button")
        assertTrue(app.until { text("edittext_description") != null })
        app.current.onBackPressed()
        // Back from the code screen returns to the phone screen, whose field then shows this text.
        assertTrue(app.until { text("phone_number_edittext") == "+992 XXXXXXXXX" })
        toCodeScreen("+992937654321")
        // the countdown was stopped by Back, so a new code can be asked for at once
        assertNull(text("edittext_description"))
        assertTrue(app.find("get_new_password_button")!!.isEnabled)
        // The first Back leaves the code screen and the second leaves the phone screen.
        app.current.onBackPressed()
        app.pass(500)
        app.current.onBackPressed()
        app.pass(500)
        assertFalse(app.current is ActivityAuth)
    }

    @Test
    fun backAtOnceFromThePhoneScreen() {
        app.click("continue_button")
        // Back is pressed before any time passes after continue.
        app.current.onBackPressed()
        app.pass(500)
        assertFalse(app.current is ActivityAuth)
    }

    @Test
    fun codeScreenSurvivesRecreationAndSmsFillsTheCode() {
        toCodeScreen("+992937654321")
        app.click("get_new_password_button")
        assertTrue(app.until { text("edittext_description") != null })
        val before = secondsLeft()
        // The controller recreates the activity. The countdown must keep running across the new
        // instance.
        app.stack.last().recreate()
        app.pass(2000)
        assertTrue(secondsLeft() in before - 3..before - 1)
        val auth = app.current
        val code = server.smsCode("992937654321")
        // Status(0) is a success status, and the message carries the code, so the app fills the
        // field and signs in without typing.
        app.current.sendBroadcast(Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
            .putExtra(SmsRetriever.EXTRA_STATUS, Status(0)).putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your code: $code"))
        assertTrue(app.until { text("password_edittext") == code })
        assertTrue(app.until { auth.isFinishing })
        assertEquals("992937654321", Auth.getUser().phone)
    }

    @Test
    fun noInternetHoldsTheCheckAndAnUnreachableServerFreesTheField() {
        app.click("continue_button")
        app.pass(500)
        // The current network is kept so it can be put back later. If there is none, a connected
        // mobile network is made instead.
        val online = app.current.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        val cm = shadowOf(app.current.getSystemService(ConnectivityManager::class.java))
        cm.setActiveNetworkInfo(null)
        app.current.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        app.pass(500)
        // Losing the network shows a toast.
        assertTrue(ShadowToast.shownToastCount() > 0)
        app.type("phone_number_edittext", "+992901234567")
        app.pass(2000)
        // While offline, the typed number is not sent for checking.
        assertNull(app.find("number_check_text"))
        cm.setActiveNetworkInfo(online ?: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED))
        val base = System.getProperty("music.api.base")
        System.setProperty("music.api.base", "http://127.0.0.1:1")
        try {
            // back online, the number is sent again; the server can't be reached, and the field is free again
            app.current.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            app.pass(3000)
            assertTrue((app.find("phone_number_edittext") as EditText).isEnabled)
            assertNull(app.find("number_check_progress_bar"))
        } finally {
            System.setProperty("music.api.base", base)
        }
        // A different number is used here, and it reaches the code screen now that the server can
        // be reached.
        app.type("phone_number_edittext", "+992901234568")
        assertTrue(app.until { app.find("password_edittext") != null })
    }
}
