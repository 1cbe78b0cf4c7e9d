// Stand-in for the Fire TV that hosts the app (under Robolectric).
package com.miretor.firereceiver.stubs

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.VideoView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * Stand-in for the Fire TV that hosts the app under Robolectric: it launches the app's launcher
 * activity from the manifest, starts each activity and service that the app starts, goes back to
 * the previous activity (with its result) when one finishes, creates player surfaces, carries
 * out remote-control steps, and prints what the screen shows.
 */
class Host {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayDeque<Pair<ActivityController<out Activity>, Intent>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var toastsPrinted = 0
    /** What the app asked of the system that no activity of its own handles. */
    val systemIntents = mutableListOf<Intent>()

    val top: Activity get() = stack.last().first.get()

    fun launch(): Host {
        CloudStandIn.start()
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        settle()
        return this
    }

    /** One step: click:ID_NAME, row:POSITION, key:BACK|DPAD_LEFT|DPAD_RIGHT|DPAD_CENTER, wait:SECONDS. */
    fun step(step: String) {
        val (verb, arg) = step.split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
        when (verb) {
            "click" -> top.findViewById<View>(app.resources.getIdentifier(arg, "id", app.packageName))
                ?.performClick() ?: println("(no view $arg on this screen)")
            "row" -> views(top.window.decorView).filterIsInstance<ListView>()
                .firstOrNull { it.isShown && arg.toInt() < (it.adapter?.count ?: 0) }
                ?.let { it.performItemClick(it.adapter.getView(arg.toInt(), null, it), arg.toInt(), it.adapter.getItemId(arg.toInt())) }
                ?: println("(no row $arg on this screen)")
            "key" -> KeyEvent.keyCodeFromString("KEYCODE_$arg").let {
                top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
                top.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
            }
            "wait" -> waitUntil((arg.toDouble() * 1000).toLong()) { false }
            else -> throw IllegalArgumentException("Unknown step $step")
        }
        // Local background work (the stand-ins answer at once) gets a moment before the screen is read.
        waitUntil(500) { false }
    }

    /** Lets the app and its background threads run until [done] or [timeoutMs] has passed. */
    fun waitUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            settle()
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }

    /** Runs what is posted to the main thread and does what the app asked of the system. */
    fun settle() {
        do {
            shadowOf(Looper.getMainLooper()).idle()
            var changed = false
            shadowOf(app).nextStartedService?.let { startService(it); changed = true }
            shadowOf(app).nextStartedActivity?.let { start(it); changed = true }
            if (stack.size > 1 && top.isFinishing) { back(); changed = true }
        } while (changed)
    }

    private fun start(intent: Intent) {
        // What no activity of the app handles, such as the package installer, is the system's.
        val component = intent.component ?: intent.resolveActivity(app.packageManager)
        if (component == null) {
            systemIntents += intent
            println("(system opens ${intent.action} ${intent.data} ${intent.type})")
            return
        }
        val info = app.packageManager.getActivityInfo(component, 0)
        val current = stack.lastOrNull()
        if (current != null && current.first.get().javaClass.name == info.name &&
            info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP) {
            current.first.newIntent(intent)
            return
        }
        current?.first?.pause()?.stop()
        val controller = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity::class.java), intent).setup()
        stack.addLast(controller to intent)
        // The device makes the surfaces that players draw on.
        views(controller.get().window.decorView).filterIsInstance<SurfaceView>().forEach { surface ->
            val holder = shadowOf(surface).fakeSurfaceHolder
            holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        }
    }

    private fun back() {
        val (finished, startIntent) = stack.removeLast()
        val done = finished.get()
        val previous = stack.last().first
        previous.restart()
        shadowOf(previous.get()).receiveResult(startIntent, shadowOf(done).resultCode, shadowOf(done).resultIntent)
        previous.resume()
        finished.pause().stop().destroy()
    }

    private fun startService(intent: Intent) {
        val name = intent.component!!.className
        services.getOrPut(name) {
            Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), intent).create()
        }.get().onStartCommand(intent, 0, 1)
    }

    fun stopServices() {
        services.values.forEach { it.destroy() }
        services.clear()
    }

    /** The activity's name, then the texts of its visible views and list rows, then new toasts. */
    fun screen(): String = buildString {
        appendLine("== ${top.javaClass.simpleName}")
        views(top.window.decorView).filter { it.isShown }.forEach { v ->
            when (v) {
                is ListView -> for (i in 0 until (v.adapter?.count ?: 0)) {
                    appendLine("  row $i: " + views(v.adapter.getView(i, null, v)).filterIsInstance<TextView>()
                        .joinToString(" | ") { it.text })
                }
                is TextView -> if (v.text.isNotEmpty()) appendLine(if (v.isClickable) "  [${v.text}]" else "  ${v.text}")
                is VideoView -> appendLine("  (video ${shadowOf(v).videoURIString})")
                is SurfaceView -> ShadowStreamingPlayer.last?.let { appendLine("  (video ${it.sourceUri} ${it.state})") }
                is WebView -> appendLine("  (web page ${shadowOf(v).lastLoadedUrl})")
                is ImageView -> v.drawable?.let { appendLine("  (image ${it.intrinsicWidth}x${it.intrinsicHeight})") }
            }
        }
        val toasts = shadowOf(app).shownToasts
        toasts.drop(toastsPrinted).forEach { appendLine("  toast: " + ReflectionHelpers.getField<String>(shadowOf(it), "text")) }
        toastsPrinted = toasts.size
    }

    private fun views(v: View): List<View> =
        if (v is ViewGroup && v !is ListView) listOf(v) + (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf(v)
}
