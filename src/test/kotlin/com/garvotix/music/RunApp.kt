package com.garvotix.music

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import com.garvotix.music.core.App
import com.garvotix.music.core.util.AppUpdater
import com.garvotix.music.profile.work
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command: runs the app under Robolectric from the manifest's launcher activity, with the music server
 * of stubs/server started in this process and the API pointed at it (system property music.api.base).
 *   mvn -q test-compile exec:java -Dexec.args="STEP STEP ..."
 *   mvn -q test-compile exec:java -Dexec.args=-      (steps read from standard input, one a line, as they come)
 * Steps (default: wait=3000 screen):
 *   wait=MS           let the app run for MS milliseconds (main looper and background threads)
 *   click=ID|@TEXT    click the visible view with that id name, or the one showing that text (also in a dialog)
 *   type=ID:TEXT      put TEXT into the edit text with that id name
 *   back              press Back
 *   screen            print the visible views (id, class, text) and write target/screen-N.png
 * Activities that the app starts are followed; a finished one returns to the one below it.
 */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        if (System.getProperty("robolectric.usePreinstrumentedJars") == null) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
        }
        val server = Class.forName("musicserver.MusicServer").getMethod("start", Int::class.javaPrimitiveType).invoke(null, 0)
        val port = server.javaClass.getMethod("port").invoke(server)
        System.setProperty("music.api.base", "http://127.0.0.1:$port")
        System.setProperty("runapp.steps", (if (args.isEmpty()) arrayOf("wait=3000", "screen") else args).joinToString("\n"))
        val result = JUnitCore().run(Request.method(AppRun::class.java, "run"))
        result.failures.forEach { System.err.println(it.trace) }
        server.javaClass.getMethod("stop").invoke(server)
        println(if (result.wasSuccessful()) "RunApp: OK" else "RunApp: FAILED")
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRun {
    @Test
    fun run() {
        val app = AppDriver()
        val steps = System.getProperty("runapp.steps", "")
        val lines = if (steps == "-") System.`in`.bufferedReader().lineSequence() else steps.split("\n").asSequence()
        for (step in lines.filter { it.isNotBlank() }) {
            println(">>> $step")
            val (verb, arg) = step.split("=", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (verb) {
                "wait" -> app.work(arg.toLong())   // with the services and jobs the app starts, as Android runs them
                "click" -> if (!app.click(arg)) println("!!! no visible view $arg")
                "type" -> if (!app.type(arg.substringBefore(":"), arg.substringAfter(":"))) println("!!! no edit text $arg")
                "back" -> app.current.onBackPressed()
                "screen" -> app.screen()
                else -> println("!!! unknown step $step")
            }
            app.pass(300)
        }
    }
}

/**
 * Drives the app as a person would, under Robolectric: starts the manifest's launcher activity, lets time pass,
 * follows the activities the app starts (and returns results from those that finish), finds, clicks and types
 * into visible views, and prints and draws the screen. Used by RunApp and by the tests.
 */
class AppDriver(intent: Intent? = null) {
    val stack = ArrayList<ActivityController<out Activity>>()
    private var shots = 0
    val current: Activity get() = stack.last().get()

    companion object { private var lastApp: App? = null; private var last: AppDriver? = null }

    init {
        val app = RuntimeEnvironment.getApplication()
        if (lastApp != null && lastApp !== app) {
            // an earlier test's player would go on posting to this test's main looper, and the view models of its
            // activities would go on hearing this test's broadcasts (LocalBroadcastManager is one for the JVM)
            lastApp!!.player.stop()
            last?.stack?.let { old -> runCatching { old.last().pause().stop() }; old.reversed().forEach { runCatching { it.destroy() } } }
            // AppUpdater is one for the JVM too: its update listener was registered with the earlier application,
            // whose receivers are gone, so it is forgotten, as a new process would
            AppUpdater::class.java.getDeclaredField("listener").apply { isAccessible = true }.set(null, null)
        }
        lastApp = app as App
        last = this
        start(intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
    }

    private fun start(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        stack.add(Robolectric.buildActivity(cls, intent).setup().visible())
        println("=== started ${cls.simpleName}")
    }

    /** Runs the app for [ms]: the main looper's clock and real time for the background threads. */
    fun pass(ms: Long) {
        var left = ms
        while (left > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(30)
            left -= 100
            follow()
        }
    }

    /** Passes time until [done] holds or [ms] run out; returns [done]'s last answer. */
    fun until(ms: Long = 10000, done: () -> Boolean): Boolean {
        var left = ms
        while (left > 0 && !done()) { pass(100); left -= 100 }
        return done()
    }

    private fun follow() {
        val started = shadowOf(current).nextStartedActivity
        if (started?.component != null && started.component!!.packageName == current.packageName) {
            stack.last().pause().stop()
            start(started)
        }
        while (stack.size > 1 && current.isFinishing) {
            val done = stack.removeAt(stack.size - 1)
            val result = shadowOf(done.get()).resultCode to shadowOf(done.get()).resultIntent
            done.pause().stop().destroy()
            println("=== back to ${current.javaClass.simpleName}")
            shadowOf(current).receiveResult(Intent(current, done.get().javaClass), result.first, result.second)
            stack.last().restart().start().resume()
        }
    }

    /** The visible view with this id name, or (with a leading @) showing this text; in the activity, else in the dialog shown over it. */
    fun find(what: String): View? = find(current.window.decorView, what)
        ?: ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { find(it.window!!.decorView, what) }

    private fun find(root: View, what: String): View? {
        if (what.startsWith("@")) return visible(root).firstOrNull { (it as? TextView)?.text?.toString() == what.substring(1) }
        val id = current.resources.getIdentifier(what, "id", current.packageName)
        return visible(root).firstOrNull { it.id == id && id != 0 }
    }

    /** Clicks the view (tapped as a finger would), or, for an item of a list (e.g. a dialog's choices), picks that item. */
    fun click(what: String): Boolean = find(what)?.let { view ->
        val list = view.parent as? AdapterView<*>
        if (list == null) tap(view) || view.performClick()
        else list.getPositionForView(view).let { list.performItemClick(view, it, list.getItemIdAtPosition(it)) }
    } != null

    /** Taps [v] as a finger would: the nearest view up the tree that listens for clicks; false if none does. */
    fun tap(v: View?): Boolean = generateSequence(v) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }?.performClick() == true

    fun type(id: String, text: String): Boolean = (find(id) as? EditText)?.setText(text) != null

    /** Texts of the visible views. */
    fun texts(): List<String> = visible(current.window.decorView).mapNotNull { (it as? TextView)?.text?.toString() }

    private fun visible(v: View): List<View> = if (!v.isShown) emptyList() else
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { visible(g.getChildAt(it)) } } ?: emptyList())

    fun screen() {
        val root = current.window.decorView
        println("=== screen ${++shots}: ${current.javaClass.simpleName}")
        for (v in visible(root)) {
            val id = if (v.id != View.NO_ID) runCatching { current.resources.getResourceEntryName(v.id) }.getOrNull() else null
            val text = (v as? TextView)?.text?.toString()?.takeIf { it.isNotBlank() }
            if (id != null || text != null) {
                println("  ${v.javaClass.simpleName}${id?.let { " #$it" } ?: ""}${text?.let { " \"$it\"" } ?: ""}")
            }
        }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/screen-$shots.png")
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== drawn to $out")
    }
}
