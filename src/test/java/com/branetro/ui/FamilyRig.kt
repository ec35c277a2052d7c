package com.branetro.ui

import android.animation.ValueAnimator
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import au.com.branetro.BuildConfig
import au.com.branetro.R
import au.com.branetro.host.DeviceHost
import com.branetro.app.App
import com.branetro.network.CompletionCallback
import com.branetro.network.model.CurrentUser
import com.branetro.view.NavigationLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import org.junit.AfterClass
import org.junit.BeforeClass
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.util.ReflectionHelpers
import stubs.server.StandInServer
import java.net.URI
import java.time.Duration
import java.util.concurrent.atomic.AtomicReference

/** The parent app signed in against the stand-in server, for the parent screens' tests. */
object FamilyRig {
    lateinit var server: StandInServer

    fun startServer() {
        server = StandInServer.start(URI.create(BuildConfig.BACKEND_URL).port)
    }

    fun stopServer() = server.stop()

    /** Starts the app with this parent signed in (an account made here), its subscription and members fetched. */
    fun signedIn(username: String): App {
        if (server.backend.findByUsername(username) == null) server.backend.seedAccount(username, "secret123", "Pat", "Parent")
        val app = DeviceHost.start() as App
        // the phone's "animations off" setting, and frames that come with the clock as a phone's vsync does:
        // the family list's endless pulse would otherwise keep the looper busy
        ReflectionHelpers.callStaticMethod<Unit>(ValueAnimator::class.java, "setDurationScale", ReflectionHelpers.ClassParameter.from(Float::class.javaPrimitiveType, 0f))
        ShadowChoreographer.setPaused(true)
        val session = app.newSession()
        val done = AtomicReference<Any>()
        session.authenticate(username, "secret123", "", app.parentRepository, CompletionCallback<CurrentUser> { user, error -> done.set(user ?: error) })
        val user = await { done.get() } as CurrentUser
        app.parentRepository.onSessionLoggedIn(session.authToken, user)
        onMain { app.parentRepository.retrieveSubscription() }
        onMain { app.parentRepository.retrieveMembers() }
        return app
    }

    /** The parent app as the launcher opens it, on its Family tab, with this many children listed. */
    fun openParentApp(children: Int = 0): MainActivityParent {
        val activity = Robolectric.buildActivity(MainActivityParent::class.java).setup().get()
        await { activity.findViewById<RecyclerView>(R.id.recyclerView)?.takeIf { it.childCount == children && shownTab(activity).rootChildFragment?.view != null } }
        return activity
    }

    /** Runs a suspending call on the main thread, as the app's view models do, and waits for its answer. */
    fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
        val call = GlobalScope.async(Dispatchers.Main, block = block)
        await { if (call.isCompleted) true else null }
        @Suppress("EXPERIMENTAL_API_USAGE")
        return call.getCompleted()
    }

    /** Runs the main looper (its clock too) until the answer is there, up to 10 s. */
    fun <T> await(answer: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            answer()?.let { return it }
            Thread.sleep(10)
        }
        return answer() ?: throw AssertionError("no answer in 10 s")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    /** The navigation layout of the tab shown now. */
    fun shownTab(activity: MainActivityParent): NavigationLayout =
        listOf(R.id.navFamily, R.id.navToDo, R.id.navInsights, R.id.navSettings)
            .map { activity.findViewById<NavigationLayout>(it) }.single { it.visibility == View.VISIBLE }

    /** Taps the shown screen's nav-bar action (e.g. "+ Child", "Edit", "Done"). */
    fun tapAction(layout: NavigationLayout) {
        layout.findViewById<View>(R.id.action).performClick()
        idle()
    }

    /** The texts of the TextViews under a view, in order. */
    fun texts(root: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v is TextView && v.isShown && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }
}

/** A test class of the parent screens: the stand-in server runs for the whole class. */
abstract class FamilyRigTest {
    companion object {
        @BeforeClass @JvmStatic fun startServer() = FamilyRig.startServer()
        @AfterClass @JvmStatic fun stopServer() = FamilyRig.stopServer()
    }
}
