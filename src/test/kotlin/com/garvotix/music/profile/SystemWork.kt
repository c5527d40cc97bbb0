/*
 * Supplies the system pieces the tests need and Robolectric lacks. SystemWork runs the services
 * the app started and the JobScheduler work it queued, and QueueingJobScheduler feeds it those
 * work items. work and workUntil interleave SystemWork.run with AppDriver.pass in 100 ms steps.
 * startApp and signIn bring the app up against the stub server, signed in or not, and serverLog
 * reads what that server recorded. RegisteredMediaSession records every session constructed, and
 * SessionMediaController hands a controller's media button to the newest session with the same
 * token.
 */
package com.garvotix.music.profile

import android.app.Application
import android.app.Service
import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.os.Bundle
import android.os.Process
import android.view.KeyEvent
import androidx.core.app.JobIntentService
import com.garvotix.music.AppDriver
import com.garvotix.music.TestServer
import com.garvotix.music.core.data.legacy.Auth
import com.garvotix.music.core.data.legacy.Prefs
import com.garvotix.music.core.data.legacy.api.API
import com.garvotix.music.core.data.legacy.db.DB
import com.garvotix.music.core.data.legacy.entity.User
import com.garvotix.music.core.ui.ActivityMain
import org.koin.java.standalone.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowJobScheduler
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The system's side of background work, which Robolectric leaves out: it records the services the app starts and the
 * work it hands to JobScheduler (JobIntentService.enqueueWork) but runs neither. [run] does what Android does: gives
 * each started service its start command (creating it first unless it is running; one that stopped itself is
 * destroyed), and runs each work item with its JobIntentService's onHandleWork on that service's worker thread.
 * Work items are caught by [QueueingJobScheduler], which robolectric.properties names as a shadow for every test.
 */
object SystemWork {
    /**
     * Concurrent because enqueue can be called from the worker threads below. Each entry keeps the
     * application current when it was enqueued, so work left from an earlier test's app is
     * skipped.
     */
    internal val work = ConcurrentLinkedQueue<Triple<Application, ComponentName, Intent>>()
    /**
     * One controller per service class, reused so a running service receives further start
     * commands without another onCreate.
     */
    private val services = HashMap<Class<*>, ServiceController<out Service>>()
    /**
     * One single-thread executor per JobIntentService class, so one service's items run in order
     * and one at a time while different services run in parallel.
     */
    private val workers = HashMap<Class<*>, ExecutorService>()
    private var app: Application? = null
    /**
     * Increments across every run call and is never reset, so start ids keep growing across apps.
     */
    private var startId = 0

    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // A different application means a new test, so the controllers and executors of the old
        // one are forgotten.
        if (app !== this.app) { this.app = app; services.clear(); workers.clear() }
        // Services that called stopSelf are destroyed and dropped from the map, so the next start
        // creates a fresh instance.
        services.values.removeIf { c -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
        while (true) {
            // nextStartedService removes the oldest recorded start and returns null once none are
            // left.
            val intent = shadowOf(app).nextStartedService ?: break
            val cls = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            // The controller is built and created only on a class's first start; later starts only
            // deliver the intent with a new id.
            services.getOrPut(cls) { Robolectric.buildService(cls, intent).create() }.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) {
            val (owner, component, intent) = work.poll() ?: break
            if (owner !== app) continue
            val cls = Class.forName(component.className).asSubclass(JobIntentService::class.java)
            // Each work item gets its own service instance, created on the calling thread;
            // onHandleWork is protected, so it is called through reflection.
            val service = Robolectric.buildService(cls, intent).create().get()
            val onHandleWork = cls.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }
            workers.getOrPut(cls) { Executors.newSingleThreadExecutor() }.execute { onHandleWork.invoke(service, intent) }
        }
    }
}

/** JobScheduler that also keeps each enqueued work item for [SystemWork]. */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class QueueingJobScheduler : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        SystemWork.work.add(Triple(RuntimeEnvironment.getApplication(), job.service, work.intent))
        // Delegates after recording, so the shadow's own record of pending jobs is kept as well.
        return super.enqueue(job, work)
    }
}

/** Passes [ms] of app time as [AppDriver.pass] does, with the system's background work run in between. */
fun AppDriver.work(ms: Long) {
    var left = ms
    // Works in whole 100 ms steps, so a request that is not a multiple rounds up: 250 ms runs
    // three steps, or 300 ms.
    while (left > 0) { SystemWork.run(); pass(100); left -= 100 }
}

/** Passes time with background work until [done] holds or [ms] run out; returns [done]'s last answer. */
fun AppDriver.workUntil(ms: Long = 15000, done: () -> Boolean): Boolean {
    var left = ms
    // done is checked before every 100 ms step and once more at the end; the default 15000 ms
    // allows up to 150 steps.
    while (left > 0 && !done()) { work(100); left -= 100 }
    return done()
}

/** Signs [phone] in as ActivityAuth does after the SMS code (the server's console code); paid = the operator bills it. */
fun signIn(phone: String, paid: Boolean): User {
    // The operator's billing state is set before sign-in so the account starts as paid or unpaid.
    TestServer.server.setPaid(phone, paid)
    API.checkUser(phone, true, false)
    val user = API.authSms(phone, TestServer.server.smsCode(phone), null)
    // Clears the local database so no data from a previous user remains under the new one.
    DB.instance().clear()
    Auth.setUser(user, true)
    return user
}

/**
 * The app from its launcher, past the onboarding (seen once before), with the stub server up, on its first tab;
 * signed in as [phone] first unless it is null (the user is cleared: Auth keeps its Prefs in a static field, so a
 * user of an earlier test in this JVM would otherwise still be there).
 */
fun startApp(phone: String? = null, paid: Boolean = true): AppDriver {
    TestServer.server
    // The onboarding flag is set before launch so that ActivityMain does not open onboarding.
    KoinJavaComponent.get(Prefs::class.java).setOnboardingPassed(true)
    Auth.setUser(null, false)
    if (phone != null) signIn(phone, paid)
    // Waits up to 30 s of app time, running background work, until ActivityMain shows its settings
    // menu.
    return AppDriver().apply { workUntil(30000) { current is ActivityMain && find("menu_settings") != null } }
}

/** One of the lists the stub server keeps of what it was sent ("feedback", "devices", "delivered", "opened", "playDelays"). */
fun serverLog(name: String): List<*> =
    TestServer.server.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(TestServer.server) as List<*>

/**
 * Android's media-session service, which Robolectric leaves out: a controller's media button (MediaButtonReceiver ->
 * PlayerService -> the session's controller) is handed to the session of that token in this process, as the service
 * does. Named with [SessionMediaController] as shadows in robolectric.properties.
 */
@Implements(MediaSession::class)
class RegisteredMediaSession : ShadowMediaSession() {
    @RealObject private lateinit var session: MediaSession
    // Static and never cleared, so it holds sessions from every test in the JVM; lookups take the
    // newest match.
    companion object { val sessions = ArrayList<MediaSession>() }

    @Implementation
    protected fun __constructor__(context: Context, tag: String, info: Bundle?) {
        // The reflector's @Direct call runs the real constructor past this shadow, and the session
        // is recorded only once it is built.
        reflector(Constructor::class.java, session).__constructor__(context, tag, info)
        sessions.add(session)
    }

    @ForType(MediaSession::class)
    interface Constructor { @Direct fun __constructor__(context: Context, tag: String, info: Bundle?) }
}

@Implements(MediaController::class)
class SessionMediaController : ShadowMediaController() {
    @RealObject private lateinit var controller: MediaController

    @Implementation
    protected fun dispatchMediaButtonEvent(keyEvent: KeyEvent): Boolean {
        // Returns false, as if the event went unhandled, when no recorded session has this
        // controller's token.
        val session = RegisteredMediaSession.sessions.lastOrNull { it.sessionToken == controller.sessionToken } ?: return false
        // The hidden dispatchMediaButton is invoked with a caller naming the "android" package and
        // this process's pid and uid, and the key event wrapped in a media-button intent.
        MediaSession::class.java.getDeclaredMethod("dispatchMediaButton", MediaSessionManager.RemoteUserInfo::class.java, Intent::class.java)
            .apply { isAccessible = true }
            .invoke(session, MediaSessionManager.RemoteUserInfo("android", Process.myPid(), Process.myUid()),
                Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent))
        return true
    }
}
