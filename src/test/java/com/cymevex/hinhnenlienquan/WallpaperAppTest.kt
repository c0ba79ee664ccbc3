/*
 * Drives the app's activities under Robolectric against an in-process HTTP server on a free local
 * port, which serves the wallpaper list and the JPEG bytes of two generated pictures. startServer
 * runs before each test, records every request path in requests, and points the app at the server
 * through hinhnen.baseUrl. Tests change listStatus or stop the server to make the list fail.
 * waitUntil pumps the main looper while network callbacks arrive from other threads. Results are
 * checked through the started intents, toasts, logs and files under HinhNenLienQuan in external
 * storage.
 */
package com.cymevex.hinhnenlienquan

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.TextView
import com.cymevex.hinhnenlienquan.models.wallpaper
import com.google.gson.Gson
import com.squareup.picasso.PicassoProvider
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import javax.imageio.ImageIO
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WallpaperAppTest {
    /**
     * Widths 4 and 6 give the two pictures different bytes, so byte comparisons show which one was
     * saved; mapOf keeps insertion order, which is the order the list is served in.
     */
    private val pictures = mapOf("Nakroth" to picture(4), "Violet" to picture(6))
    /**
     * Synchronized because the server's thread adds paths while the test thread counts and clears
     * them.
     */
    private val requests = Collections.synchronizedList(mutableListOf<String>())
    /**
     * Applies to /wallpapers only; a known picture always answers 200.
     */
    private var listStatus = 200
    private lateinit var server: HttpServer
    private lateinit var base: String

    /** The wallpaper API as the app reads it: the list, and each picture's bytes. */
    @Before
    fun startServer() {
        // Port 0 lets the system pick a free port, so repeated runs don't collide.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Ends in a slash because Retrofit rejects a base URL whose path doesn't.
        base = "http://127.0.0.1:${server.address.port}/"
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requests.add(path)
            // The list names each picture with the URL base + name + .jpeg, and a picture path is
            // mapped back by stripping both ends: for example, /Violet.jpeg gives Violet and its
            // bytes, while an unknown name gives null and so a 404.
            val body = if (path == "/wallpapers") {
                Gson().toJson(pictures.keys.map { wallpaper(it, "$base$it.jpeg") }).toByteArray()
            } else {
                pictures[path.removePrefix("/").removeSuffix(".jpeg")]
            }
            // The list body is never null, so listStatus decides its status; status 200 thus
            // implies a non-null body, which the !! below relies on.
            val status = if (body == null) 404 else if (path == "/wallpapers") listStatus else 200
            // Length -1 means no body is sent, so a 404 or 500 answer is headers only.
            exchange.sendResponseHeaders(status, if (status == 200) body!!.size.toLong() else -1)
            if (status == 200) exchange.responseBody.write(body)
            exchange.close()
        }
        server.start()
        // apiClient reads this property when it is constructed, so it must be set before any
        // activity is built.
        System.setProperty("hinhnen.baseUrl", base)
        // Creates Picasso's content provider in the test application, which Picasso's shared
        // instance needs before the activities load pictures.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Encodes a black width-by-3 JPEG in memory; for example, picture(4) is 4x3.
     */
    private fun picture(width: Int) = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, 3, BufferedImage.TYPE_INT_RGB), "jpeg", it)
    }.toByteArray()

    /**
     * Polls for up to 10 seconds, each round advancing the paused main looper by 100 ms so posted
     * and delayed work runs, then sleeping briefly for the network threads; it fails with "timed
     * out" rather than hanging.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun showList(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.wallpaperList)
        // Waiting for both picture requests as well as the adapter means each row's image has been
        // asked for before the test inspects the list.
        waitUntil { list.adapter != null && requests.count { it.endsWith(".jpeg") } == 2 }
        return main
    }

    /**
     * picture lets the served file differ from the shown name; for example, detail("../x",
     * "Violet") shows ../x but fetches Violet's bytes.
     */
    private fun detail(name: String, picture: String = name): WallpaperDetailActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), WallpaperDetailActivity::class.java)
        intent.putExtra("value", Gson().toJson(wallpaper(name, "$base$picture.jpeg")))
        return Robolectric.buildActivity(WallpaperDetailActivity::class.java, intent).setup().get()
    }

    private fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * For example, saved("Violet") is HinhNenLienQuan/Violet.jpeg under external storage.
     */
    private fun saved(name: String) = File(Environment.getExternalStorageDirectory(), "HinhNenLienQuan/$name.jpeg")

    @Test
    fun browseShowsEveryWallpaperOfTheList() {
        val list = showList().findViewById<RecyclerView>(R.id.wallpaperList)
        val adapter = list.adapter as WallpaperListAdapter
        assertEquals(listOf("Nakroth", "Violet"), adapter.list.map { it.wallpaperName })
        assertTrue(requests.containsAll(listOf("/Nakroth.jpeg", "/Violet.jpeg")))
    }

    @Test
    fun failedOrEmptyListLeavesNoAdapter() {
        // The first activity gets a 500 answer with no body; any log under LienQuan marks it as
        // handled before the server goes away.
        listStatus = 500
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { ShadowLog.getLogsForTag("LienQuan").isNotEmpty() }
        // With the server stopped, the second activity cannot connect at all, which is the other
        // way the list can fail and must be logged as Failed.
        server.stop(0)
        val failing = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { ShadowLog.getLogsForTag("LienQuan").any { it.msg == "Failed" } }
        assertNull(main.findViewById<RecyclerView>(R.id.wallpaperList).adapter)
        assertNull(failing.findViewById<RecyclerView>(R.id.wallpaperList).adapter)
    }

    @Test
    fun tappingAWallpaperOpensItsDetail() {
        val list = showList().findViewById<RecyclerView>(R.id.wallpaperList)
        // Position 0 is Nakroth, the first key of pictures.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(WallpaperDetailActivity::class.java.name, intent.component!!.className)
        // The extra must be the item's Gson JSON, the same form detail() builds.
        assertEquals(Gson().toJson(wallpaper("Nakroth", "${base}Nakroth.jpeg")), intent.getStringExtra("value"))
        // Cleared so the wait below counts only the detail screen's own picture request, not the
        // list's earlier one.
        requests.clear()
        val shown = Robolectric.buildActivity(WallpaperDetailActivity::class.java, intent).setup().get()
        assertEquals("Nakroth", shown.findViewById<TextView>(R.id.champ_name).text.toString())
        waitUntil { "/Nakroth.jpeg" in requests }
    }

    @Test
    fun downloadSavesTheServedPicture() {
        grantStorage()
        detail("Violet").findViewById<Button>(R.id.btnDownload).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Download Successfully", ShadowToast.getTextOfLatestToast())
        assertArrayEquals(pictures["Violet"], saved("Violet").readBytes())
    }

    @Test
    fun setWallpaperSavesThenOffersSetAs() {
        grantStorage()
        detail("Nakroth").findViewById<Button>(R.id.btnSetWallpaper).performClick()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // peek leaves the intent queued, so the next line can still take it.
        waitUntil { app.peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // The chooser carries the intent it offers in EXTRA_INTENT.
        val target = app.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_ATTACH_DATA, target.action)
        assertEquals(Uri.fromFile(saved("Nakroth")), target.data)
        assertEquals("image/jpg", target.type)
        assertArrayEquals(pictures["Nakroth"], saved("Nakroth").readBytes())
    }

    @Test
    fun downloadWithoutPermissionRequestsThemAndFetchesNothing() {
        // Storage is not granted here, so the click has to ask for permission instead of
        // downloading.
        detail("Violet").findViewById<Button>(R.id.btnDownload).performClick()
        val request = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // Robolectric records a permission request as a started activity with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.action)
        assertEquals(listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.toList())
        waitUntil { "/Violet.jpeg" in requests }
        // Gives any stray download 300 ms and drains the main looper, so that a second request for
        // the picture would have arrived before the count below.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("only the picture on screen is fetched", 1, requests.count { it == "/Violet.jpeg" })
        assertFalse(saved("Violet").exists())
    }

    @Test
    fun nameOutsideTheDownloadFolderIsNotWritten() {
        grantStorage()
        // Saving under the name ../x would escape the folder to x.jpeg at the storage root; the
        // test only waits for some toast and then requires that neither that file nor the folder
        // exists.
        detail("../x", "Violet").findViewById<Button>(R.id.btnDownload).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertFalse(File(Environment.getExternalStorageDirectory(), "x.jpeg").exists())
        assertFalse(File(Environment.getExternalStorageDirectory(), "HinhNenLienQuan").exists())
    }
}
