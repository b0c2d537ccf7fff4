/*
 * Robolectric tests of MainActivity, either freshly built or restored from a saved Bundle that
 * carries a canned service reply under "test_response" and a "leak_id". Each check reads what the
 * response layout shows by walking its view tree depth-first and keeping the TextViews that are
 * actually shown. Live runs click the run button and then poll until the button is enabled again,
 * idling the main looper so that results posted back get applied. Link checks tap the conclusion's
 * only URLSpan and read the intent that was recorded as started.
 */
package ws.bash.dnsleak

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.text.style.URLSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.CountDownLatch
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * One client row, two resolver rows and a conclusion whose "ip" field carries the verdict. The
     * "XX" row is the one whose flag the tests expect to be hidden.
     */
    private val body = """[
        {"type": "ip", "ip": "203.0.113.80", "country": "US", "country_name": "United States", "asn": "AS64500"},
        {"type": "dns", "ip": "198.51.100.7", "country": "DE", "country_name": "Germany", "asn": "AS64501"},
        {"type": "dns", "ip": "198.51.100.107", "country": "XX", "country_name": "Unknown", "asn": "AS64502"},
        {"type": "conclusion", "ip": "DNS may be leaking.", "country": "", "country_name": "", "asn": ""}]"""

    /**
     * These are the two keys the restored activity reads instead of fetching. A run is not needed
     * to show a result.
     */
    private fun savedState(response: String, leakId: Int) =
        Bundle().apply { putString("test_response", response); putInt("leak_id", leakId) }

    /**
     * setup(Bundle) drives the activity through create and resume with this Bundle as saved state.
     * A default leak id is used when a test doesn't care about the link.
     */
    private fun restored(response: String, leakId: Int = 1234567): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup(savedState(response, leakId)).get()

    /**
     * The parent comes before its children, in child order, so list positions follow layout order.
     * flags[2] and last() rely on this.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: listOf())

    /**
     * isShown is false when the view or any ancestor is not visible, so GONE columns and rows drop
     * out of the list.
     */
    private fun shownTexts(activity: MainActivity) =
        views(activity.response_layout).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun openedLink(activity: MainActivity): String? {
        // The last TextView in layout order is taken as the conclusion. single() fails if that
        // text holds no link or several.
        val conclusion = views(activity.response_layout).filterIsInstance<TextView>().last()
        (conclusion.text as Spanned).getSpans(0, conclusion.text.length, URLSpan::class.java).single().onClick(conclusion)
        // nextStartedActivity removes the recorded intent it returns, and gives null when nothing
        // was started.
        return shadowOf(activity).nextStartedActivity.dataString
    }

    /**
     * The button stays disabled while a run is in flight. The loop sleeps so the background fetch
     * can progress, and idles the main looper so its posted results land. It stops at re-enable or
     * after 60 s without failing itself, so a timeout surfaces as a later assertion failure.
     */
    private fun awaitRun(activity: MainActivity) {
        val deadline = System.currentTimeMillis() + 60000
        while (!activity.btn_run_test.isEnabled && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun opensWithTitleMenuNoteAndButton() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs anything posted during setup before the views are read.
        shadowOf(Looper.getMainLooper()).idle()
        val title = activity.findViewById<TextView>(R.id.top_title)
        assertEquals("DNS leak test", title.text.toString())
        title.performClick()
        assertEquals("click on title", ShadowLog.getLogsForTag("STATE").last().msg)
        val menu = activity.findViewById<Toolbar>(R.id.top_toolbar).menu
        assertEquals("About", menu.findItem(R.id.about).title)
        assertEquals("Privacy", menu.findItem(R.id.privacy).title)
        assertEquals(activity.getString(R.string.dns_leak_test_note), activity.findViewById<TextView>(R.id.dns_leak_test_note).text.toString())
        assertEquals("Run test", activity.btn_run_test.text.toString())
        // Before any run, the response layout shows only the run note.
        assertEquals(listOf(activity.getString(R.string.dns_leak_test_run_note)), shownTexts(activity))
    }

    @Test
    fun runsTheTestAgainstTheService() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.btn_run_test.performClick()
        // The click swaps the note for the running note at once and disables the button until the
        // run finishes.
        assertEquals(listOf(activity.getString(R.string.dns_leak_test_running_note)), shownTexts(activity))
        assertFalse(activity.btn_run_test.isEnabled)
        awaitRun(activity)
        assertEquals("Run test", activity.btn_run_test.text.toString())
        assertEquals(listOf("Your IP:", "127.0.0.1", "Detected DNS:", "127.0.0.1", "Conclusion:",
            "No DNS leak: every resolver that asked is in your own network (detailed info)."), shownTexts(activity))
        // The link carries the leak id that this run used.
        assertEquals("https://leaktest.example/dnsleak/test/" + activity.leak_id, openedLink(activity))
    }

    @Test
    fun showsRestoredResultWithFlagsAndConclusion() {
        // At 1080dp there is room for IP, country and ASN columns.
        RuntimeEnvironment.setQualifiers("w1080dp")
        val activity = restored(body)
        assertEquals(listOf("Your IP:", "203.0.113.80", "United States", "AS64500",
            "Detected DNS:", "198.51.100.7", "Germany", "AS64501", "198.51.100.107", "Unknown", "AS64502",
            "Conclusion:", "DNS may be leaking (detailed info)."), shownTexts(activity))
        // In layout order, flags[0] is the client row and flags[2] is the "XX" resolver row.
        val flags = views(activity.response_layout).filterIsInstance<ImageView>()
        assertNotNull(flags[0].drawable)
        assertEquals(View.VISIBLE, flags[0].visibility)
        assertEquals(View.GONE, flags[2].visibility)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun hidesAsnThenCountryOnNarrowScreens() {
        // At 560dp the ASN column is dropped but countries stay.
        RuntimeEnvironment.setQualifiers("w560dp")
        val activity = restored(body)
        assertEquals(listOf("Your IP:", "203.0.113.80", "United States", "Detected DNS:", "198.51.100.7", "Germany",
            "198.51.100.107", "Unknown", "Conclusion:", "DNS may be leaking (detailed info)."), shownTexts(activity))
        val ips = views(activity.response_layout).filter { it.id == R.id.response_ip }.map { it as TextView }
        // All IP views share one minWidth that fits each one's text, so the rows line up.
        assertTrue(ips.all { it.minWidth == ips[0].minWidth && it.minWidth >= it.paint.measureText(it.text.toString()) })
        // At 320dp the country column goes too. A new activity is restored under the new
        // qualifiers.
        RuntimeEnvironment.setQualifiers("w320dp")
        assertEquals(listOf("Your IP:", "203.0.113.80", "Detected DNS:", "198.51.100.7", "198.51.100.107",
            "Conclusion:", "DNS may be leaking (detailed info)."), shownTexts(restored(body)))
    }

    @Test
    fun showsErrorsOfTheServiceAndOfAFailedFetch() {
        // An error object replaces all rows with its message alone.
        assertEquals(listOf("No such test."), shownTexts(restored("""{"error": "No such test."}""")))
        val untrusting = SSLContext.getInstance("TLS")
        // This manager rejects every server certificate. The expected text shows the message's
        // double quotes as single quotes, followed by ". Please try again."
        untrusting.init(null, arrayOf(object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) = throw CertificateException("\"untrusted\"")
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }), null)
        val trusting = HttpsURLConnection.getDefaultSSLSocketFactory()
        // This swaps the JVM-wide default factory. The finally block puts the old one back so
        // later tests can still reach the service.
        HttpsURLConnection.setDefaultSSLSocketFactory(untrusting.socketFactory)
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity.btn_run_test.performClick()
            awaitRun(activity)
            assertEquals(listOf("'untrusted'. Please try again."), shownTexts(activity))
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusting)
        }
    }

    @Test
    fun keepsResultOnRotation() {
        // A restored result must survive recreate() with both its rows and its leak id unchanged.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup(savedState(body, 7654321))
        val before = shownTexts(controller.get())
        val activity = controller.recreate().get()
        assertEquals(before, shownTexts(activity))
        assertEquals(7654321, activity.leak_id)
        // Every worker of Dispatchers.Default is held, so the test is still running at the rotation.
        val workers = Runtime.getRuntime().availableProcessors().coerceAtLeast(2)
        val held = CountDownLatch(workers)
        val hold = CountDownLatch(1)
        repeat(workers) { GlobalScope.launch(Dispatchers.Default) { held.countDown(); hold.await() } }
        // Waits until every worker is blocked inside a job, so the run's background work cannot
        // start.
        held.await()
        val running = Robolectric.buildActivity(MainActivity::class.java).setup()
        val starter = running.get()
        starter.btn_run_test.performClick()
        // The rotation happens while the run is still pending, and only then are the workers
        // released.
        val rotated = running.recreate().get()
        hold.countDown()
        // The rotated activity still shows the running state rather than the run note.
        assertEquals(listOf(rotated.getString(R.string.dns_leak_test_running_note)), shownTexts(rotated))
        awaitRun(rotated)
        // The finished result links to the starter's leak id, so the id carries across rotation
        // instead of being replaced.
        assertEquals("https://leaktest.example/dnsleak/test/" + starter.leak_id, openedLink(rotated))
    }

    @Test
    fun menuOpensAboutAndPrivacyOrLogsWithoutBrowser() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.about)
        assertEquals("https://leaktest.example/about", shadowOf(activity).nextStartedActivity.dataString)
        shadowOf(activity).clickMenuItem(R.id.privacy)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://leaktest.example/privacy", intent.dataString)
        // With this flag set, startActivity throws when no activity resolves the intent, which
        // imitates a device without a browser. The test then expects nothing recorded as started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        shadowOf(activity).clickMenuItem(R.id.about)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun conclusionLinkOpensDetailsOfTheRunShown() {
        // The link is built from the leak id restored from saved state.
        assertEquals("https://leaktest.example/dnsleak/test/2345678", openedLink(restored(body, 2345678)))
    }
}
