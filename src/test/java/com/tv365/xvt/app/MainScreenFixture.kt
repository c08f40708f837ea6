/*
 * Gives MainActivity tests everything they need. It runs a loopback HTTP server that answers each
 * path from bodies and logs the path in hits, writes the Firestore documents that point the app at
 * it, sets shared preferences, and builds activity controllers. A test fills bodies (often with
 * playlist), calls servers and acceptTerms, then launch, and reads the result through bridge,
 * mediaUri and playing. idle and waitFor let the main looper and other threads finish. Every
 * controller started here is kept, so close can destroy the live ones before the server stops.
 */
package com.tv365.xvt.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** A local HTTP server for the playlists, the Firestore documents that name it, and the screen. */
class MainScreenFixture : AutoCloseable {
    /**
     * Port 0 lets the system pick a free port; url reads the chosen port back, so no test
     * hard-codes it.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val bodies = ConcurrentHashMap<String, String>()
    val hits = CopyOnWriteArrayList<String>()
    /**
     * Read on the server's threads, so volatile; every request sleeps this long before answering,
     * which lets a test keep a load in flight.
     */
    @Volatile var delayMs = 0L
    private val controllers = mutableListOf<ActivityController<MainActivity>>()

    init {
        TestFirebase.start()
        server.createContext("/") { ex ->
            val path = ex.requestURI.path
            hits.add(path)
            Thread.sleep(delayMs)
            val body = bodies[path]?.toByteArray()
            // An unknown path gets 404 with length -1, which HttpServer treats as no body; a known
            // path gets 200 and its exact byte length.
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1L)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        // A cached pool lets delayed requests run side by side instead of queuing behind one
        // another.
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun doc(collection: String, id: String, data: Map<String, Any>) {
        FirebaseFirestore.getInstance().collection(collection).document(id).set(data)
        // The write completes through the main looper, so idling here makes the document readable
        // before the test goes on.
        idle()
    }

    /** m3u_config/server and app_config/settings: the two servers (paths on this server) and flags. */
    fun servers(github: String?, codeberg: String?, vararg flags: Pair<String, Any>) {
        doc("m3u_config", "server", mapOf(*flags))
        // A null server leaves its field out of the settings map, e.g. servers("/g.m3u", null)
        // writes only config, set to this server's /g.m3u.
        doc("app_config", "settings", listOfNotNull(github?.let { "config" to url(it) }, codeberg?.let { "linkPhu" to url(it) }).toMap())
    }

    fun acceptTerms() = prefs("tv365_terms_cache").edit().putLong("tv365_terms_accepted_at", System.currentTimeMillis()).commit()

    fun prefs(name: String) = RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE)

    fun launch(): MainActivity = start().setup().get()

    fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).also { controllers.add(it) }

    fun bridge(activity: MainActivity) =
        shadowOf(activity.findViewById<WebView>(R.id.webView)).getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge

    fun mediaUri(activity: MainActivity) =
        activity.binding.playerView.player?.currentMediaItem?.localConfiguration?.uri?.toString()

    fun playing(activity: MainActivity) = activity.binding.media3Container.visibility == View.VISIBLE

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper (its clock in small steps) until [done], for answers from other threads. */
    fun waitFor(done: () -> Boolean) {
        // Fifteen seconds of real time, measured with nanoTime so the looper's fake clock does not
        // affect it.
        val end = System.nanoTime() + 15_000_000_000L
        while (!done()) {
            check(System.nanoTime() < end) { "timed out" }
            // Advancing the looper clock lets posted delayed work run, while the real sleep gives
            // worker threads time to deliver.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    override fun close() {
        // Skips activities a test has already destroyed itself.
        controllers.forEach { if (!it.get().isDestroyed) it.destroy() }
        server.stop(0)
    }

    companion object {
        /**
         * One #EXTINF entry per (name, url) pair with a lowercase tvg-id, e.g. "VTV1" to "u" adds
         * #EXTINF:-1 tvg-id="vtv1",VTV1 followed by u on its own line.
         */
        fun playlist(vararg channels: Pair<String, String>) =
            "#EXTM3U\n" + channels.joinToString("") { (name, url) -> "#EXTINF:-1 tvg-id=\"${name.lowercase()}\",$name\n$url\n" }
    }
}
