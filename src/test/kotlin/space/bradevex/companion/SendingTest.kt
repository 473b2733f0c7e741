/*
 * Tests sending from this phone to other devices through a live station stub. It covers link, text
 * and file shares from the share sheet, uploads split into parts, resuming after a lost reply, the
 * retry button, pinned share targets, and when share-target shortcuts are published or refreshed.
 * Prefs point at the stub itself, at a Relay in front of it that records each PUT part's offset,
 * or at a closed port to force a failure. Results are read back from the station's admin transfers
 * list, polled with a local until.
 */
package space.bradevex.companion

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.net.toFile
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SendingTest {
    @get:Rule val station = Station()
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Fetches the device list from the station and picks one by name; the cast throws if the fetch
     * did not succeed.
     */
    private fun device(name: String) = (SendApi.devices(ctx) as SendApi.Result.Ok).value.first { it.name == name }

    private fun file(name: String, size: Long = -1, text: String = "") = File(ctx.cacheDir, name).apply {
        if (size < 0) writeText(text) else RandomAccessFile(this, "rw").use { it.setLength(size) }
    }.let { Uri.fromFile(it) }

    /**
     * Builds an ACTION_SEND intent for ShareActivity; a null text or shortcut leaves that extra
     * null.
     */
    private fun share(text: String? = null, shortcut: String? = null) =
        Intent(ctx, ShareActivity::class.java).setAction(Intent.ACTION_SEND).setType("*/*")
            .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SHORTCUT_ID, shortcut)

    /**
     * Inside this class this hides the top-level until. It waits up to 60 s and never idles the
     * main looper itself; callers that need the screen to keep running call compose.waitForIdle
     * inside what.
     */
    private fun <T> until(what: () -> T, ok: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            val v = what()
            // On timeout the last value is returned rather than thrown, so it is the assertion
            // that follows which fails.
            if (ok(v) || System.currentTimeMillis() > end) return v
            Thread.sleep(100)
        }
    }

    private fun transfers(device: String) = station.get("/admin/transfers?device=$device").getJSONArray("transfers")

    /** What the station queued for [device], once [n] items are there; the screen keeps running meanwhile. */
    private fun arrived(device: String, n: Int): JSONArray =
        until({ compose.waitForIdle(); transfers(device) }) { it.length() >= n }

    /**
     * Matches whole text, unlike the substring search in MainActivityTest.
     */
    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun sharesLinkTextAndTwoFilesToAPickedDevice() {
        station.signIn(ctx)
        val laptop = station.device("Laptop", "desktop").getString("id")
        // content:// URIs, as the share sheet hands files over.
        val files = arrayListOf(file("a.txt", text = "alpha"), file("b.txt", text = "beta"))
            .mapTo(ArrayList()) { FileProvider.getUriForFile(ctx, "space.bradevex.companion.files", it.toFile()) }
        // Three launches in turn. After each one the test waits for i + 1 transfers, so a share
        // starts only after the previous one reached the station, and the kinds arrive in this
        // order.
        listOf(
            share("Read this: https://example.com/x"),
            share("Just some words"),
            share().setAction(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, files),
        ).forEachIndexed { i, intent ->
            ActivityScenario.launch<ShareActivity>(intent).use {
                waitFor("Laptop")
                compose.onNodeWithText("Laptop").performClick()
                arrived(laptop, i + 1)
            }
        }
        val t = arrived(laptop, 4)
        // The share with a URL becomes a link, the plain words become text, and the multiple share
        // becomes one transfer per file.
        assertEquals(listOf("link", "text", "file", "file"), (0 until 4).map { t.getJSONObject(it).getString("kind") })
        assertEquals("https://example.com/x", t.getJSONObject(0).getString("url"))
        // The expected title is the text in front of the URL, without the ": ".
        assertEquals("Read this", t.getJSONObject(0).getString("title"))
        assertEquals("Just some words", t.getJSONObject(1).getString("text"))
        // Index 3 is the second file, b.txt.
        val f = t.getJSONObject(3).getJSONObject("file")
        assertEquals("b.txt", f.getString("name"))
        // The stored file is fetched back from the station to compare its contents.
        assertEquals("beta", station.admin("GET", "/admin/files/" + f.getString("id")))
    }

    @Test fun aFileJustOverTheLimitGoesUpInParts() {
        station.signIn(ctx)
        val laptop = station.device("Laptop", "desktop").getString("id")
        val relay = Relay(station.url)
        Prefs(ctx).apiUrl = relay.url
        val phases = CopyOnWriteArrayList<SendPhase>()
        // PARTS_ABOVE + 1 bytes, one byte past the limit in the test's name.
        val big = LocalFile(file("big.bin", SendApi.PARTS_ABOVE + 1), "big.bin", "application/octet-stream", SendApi.PARTS_ABOVE + 1)
        // Every phase the sender reports goes into a CopyOnWriteArrayList, so this thread can read
        // it while phases keep arriving.
        Sender.send(ctx, Payload.Files(listOf(big)), device("Laptop")) { phases += it }
        // Waits for a final phase, Done or Failed.
        until({ phases.lastOrNull() }) { it is SendPhase.Done || it is SendPhase.Failed }
        relay.stop()
        assertEquals(SendPhase.Done("Sent to Laptop"), phases.last())
        // At least one progress report past half way must have been made during the upload.
        assertTrue(phases.any { it is SendPhase.Sending && it.progress!! > 0.5f })
        // 1 MiB parts (the station's part_size): 90 full ones and one of a single byte.
        assertEquals((0L..90L).map { it shl 20 }, relay.parts)
        val f = transfers(laptop).getJSONObject(0).getJSONObject("file")
        assertEquals(SendApi.PARTS_ABOVE + 1, f.getLong("size"))
        assertEquals("big.bin", f.getString("name"))
    }

    @Test fun aPartWhoseReplyWasLostIsTakenFromThe409() {
        station.signIn(ctx)
        val laptop = station.device("Laptop", "desktop").getString("id")
        // The relay drops the reply to the part at offset 1 MiB once, so the uploader sees that
        // call fail even though the station stored the part.
        val relay = Relay(station.url, dropAt = 1L shl 20)
        Prefs(ctx).apiUrl = relay.url
        val size = SendApi.PARTS_ABOVE + 1
        // Calls SendApi directly, with a progress callback that does nothing.
        val r = SendApi.sendFile(ctx, file("big.bin", size), "big.bin", "application/octet-stream", size, listOf(laptop)) {}
        relay.stop()
        assertTrue(r is SendApi.Result.Ok)
        // The part at 1 MiB went twice: the station held it, answered 409, and the upload went on.
        assertEquals(listOf(0L, 1L shl 20, 1L shl 20, 2L shl 20), relay.parts.take(4))
        // The finished transfer must carry the full size, so no part was lost or counted twice.
        assertEquals(size, transfers(laptop).getJSONObject(0).getJSONObject("file").getLong("size"))
    }

    @Test fun aFailedSendOffersTryAgain() {
        station.signIn(ctx)
        val laptop = station.device("Laptop", "desktop").getString("id")
        ShareTargets.sync(ctx, (SendApi.devices(ctx) as SendApi.Result.Ok).value)
        // ServerSocket(0) takes a free port and closes it at once, leaving a URL with nothing
        // listening on it.
        Prefs(ctx).apiUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        // The shortcut id names the laptop, so the share sends straight away and fails against the
        // closed port.
        ActivityScenario.launch<ShareActivity>(share("hello", ShareTargets.idFor(laptop))).use {
            waitFor("Try again")
            compose.onNodeWithText("Couldn't reach Bradevex. Check your connection and try again.").assertExists()
            // Pointing Prefs back at the stub before the click lets Try again succeed, which needs
            // the retry to read apiUrl afresh.
            Prefs(ctx).apiUrl = station.url
            compose.onNodeWithText("Try again").performClick()
            assertEquals("hello", arrived(laptop, 1).getJSONObject(0).getString("text"))
        }
    }

    @Test fun aPinnedShareTargetSendsAtOnce() {
        station.signIn(ctx)
        val laptop = station.device("Laptop", "desktop").getString("id")
        ShareTargets.sync(ctx, (SendApi.devices(ctx) as SendApi.Result.Ok).value)
        ActivityScenario.launch<ShareActivity>(share("https://example.com/p", ShareTargets.idFor(laptop))).use {
            waitFor("Send to Laptop")
            assertEquals("https://example.com/p", arrived(laptop, 1).getJSONObject(0).getString("url"))
        }
        // A send through a pinned target records that device as lastTarget.
        assertEquals(laptop, Prefs(ctx).lastTarget)
    }

    @Test fun syncPublishesOneTargetPerReceivingPhoneOrDesktopAndClearRemovesThem() {
        station.signIn(ctx)
        val pixel = station.device("Pixel").getString("id")
        val laptop = station.device("Laptop", "desktop").getString("id")
        station.device("Chrome", "web")
        // Neither the web device nor the one with can_receive false may get a shortcut.
        station.admin("POST", "/admin/devices", """{"name":"Old","kind":"phone","can_receive":false}""")
        // The laptop as last target is expected to rank ahead of the Pixel.
        Prefs(ctx).lastTarget = laptop
        ShareTargets.refresh(ctx)
        val published = until({ ShortcutManagerCompat.getDynamicShortcuts(ctx) }) { it.isNotEmpty() }
        // Shortcuts are sorted by rank and compared through idFor, so both their order and their
        // ids are checked.
        assertEquals(listOf(laptop, pixel).map(ShareTargets::idFor), published.sortedBy { it.rank }.map { it.id })
        assertEquals("phone", ShareTargets.deviceFor(ctx, ShareTargets.idFor(pixel))?.kind)
        assertEquals("desktop", ShareTargets.deviceFor(ctx, ShareTargets.idFor(laptop))?.kind)
        // After clear, both the shortcuts and the id-to-device lookup must be gone.
        ShareTargets.clear(ctx)
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(ctx).isEmpty())
        assertNull(ShareTargets.deviceFor(ctx, ShareTargets.idFor(pixel)))
    }

    @Test fun refreshIfStaleWaitsSixHoursAfterASyncAndAQuarterHourAfterAFailure() {
        station.signIn(ctx)
        station.device("Laptop", "desktop")
        val prefs = Prefs(ctx)
        // Five hours is under the six-hour limit, so the refresh must leave the stamp alone.
        val fiveHoursAgo = System.currentTimeMillis() - 5 * 3_600_000L
        prefs.shareTargetsSynced = fiveHoursAgo
        ShareTargets.refresh(ctx, ifStale = true)
        assertEquals(fiveHoursAgo, prefs.shareTargetsSynced)
        // A closed port makes the next fetch fail.
        prefs.apiUrl = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        // A zero stamp counts as stale, so the fetch is attempted.
        prefs.shareTargetsSynced = 0L
        ShareTargets.refresh(ctx, ifStale = true)
        // The failed fetch leaves the stamp 5 h 45 min old: stale again in a quarter of an hour.
        val age = System.currentTimeMillis() - until({ prefs.shareTargetsSynced }) { System.currentTimeMillis() - it > 3_600_000L }
        // 5 h 45 min is 20,700,000 ms; the range allows 100,000 ms either side for timing.
        assertTrue(age in 20_600_000L..20_800_000L)
        // The failed fetch published no shortcuts.
        assertTrue(ShortcutManagerCompat.getDynamicShortcuts(ctx).isEmpty())
    }

    /** Passes the app's calls on to the station, noting each part's offset; the reply to the part at [dropAt] is lost once. */
    private class Relay(to: String, @Volatile var dropAt: Long = -1) {
        /**
         * Offsets of every PUT in arrival order, repeats included.
         */
        val parts = CopyOnWriteArrayList<Long>()
        /**
         * Port 0 lets the OS pick a free port, which url reads back.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val c = URL(to + ex.requestURI).openConnection() as HttpURLConnection
                c.requestMethod = ex.requestMethod
                // Only these three headers are passed on; any others are left out.
                listOf("Authorization", "Content-Type", "X-Filename").forEach { k ->
                    ex.requestHeaders.getFirst(k)?.let { c.setRequestProperty(k, it) }
                }
                val body = ex.requestBody.readAllBytes()
                if (body.isNotEmpty()) { c.doOutput = true; c.outputStream.use { it.write(body) } }
                val code = c.responseCode
                // Error replies are read from errorStream; a null stream gives an empty body.
                val reply = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readAllBytes() } ?: ByteArray(0)
                // Only PUTs count as parts, and their offset comes from the offset= query
                // parameter.
                val offset = if (ex.requestMethod == "PUT") ex.requestURI.query.substringAfter("offset=").toLong() else -1
                if (offset >= 0) parts += offset
                // dropAt is reset to -1 so the repeat of that offset goes through. Closing without
                // sending response headers makes the app's call fail even though the station
                // already answered.
                if (offset >= 0 && offset == dropAt) { dropAt = -1; ex.close(); return@createContext }
                // -1 tells HttpServer there is no response body.
                ex.sendResponseHeaders(code, if (reply.isEmpty()) -1 else reply.size.toLong())
                ex.responseBody.use { it.write(reply) }
            }
            start()
        }
        val url = "http://127.0.0.1:${server.address.port}"
        fun stop() = server.stop(0)
    }
}
