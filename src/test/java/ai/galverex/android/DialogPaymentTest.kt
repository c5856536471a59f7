/*
 * Robolectric tests that launch MainActivity against the billing stub and, when started, a local
 * Backend process. They then check the log lines under the galverex tag and whether the activity
 * finishes. Each purchase sets the stub's static paid flag and points PayBazar at a port picked
 * when the test instance is built, so tests that skip startBackend hit a closed port.
 */
package ai.galverex.android

import android.content.Intent
import android.os.Looper.getMainLooper
import android.preference.PreferenceManager
import ir.cafebazaar.poolakey.Payment
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class DialogPaymentTest {
    /**
     * Binding port 0 lets the OS choose a free port, which is read and released so Backend can
     * bind it later.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private var backend: Process? = null

    private fun startBackend() {
        // Runs the single-file Java source directly, with a path relative to the working
        // directory.
        backend = ProcessBuilder("java", "stubs/Backend.java", "$port").start()
        // Polls up to 100 times, 100 ms apart, for about 10 seconds, and returns quietly if the
        // server never accepts a connection.
        repeat(100) {
            if (runCatching { Socket("localhost", port).close() }.isSuccess) return
            Thread.sleep(100)
        }
    }

    private fun buy(sku: String = "gold", paid: Boolean = true): MainActivity {
        Payment.paid = paid
        PayBazar.url = "http://localhost:$port/purchase"
        // setup runs create, start and resume, so onCreate shows the payment dialog during this
        // call.
        return Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("sku", sku)).setup().get()
    }

    private fun logs() = ShadowLog.getLogsForTag("galverex").map { it.msg }

    /**
     * The main looper is idled on each pass so that results PayBazar posts from its thread get
     * delivered. There are up to 100 tries 50 ms apart, about 5 seconds in all.
     */
    private fun logged(line: String): Boolean {
        repeat(100) {
            shadowOf(getMainLooper()).idle()
            if (logs().any { it.startsWith(line) }) return true
            Thread.sleep(50)
        }
        return false
    }

    @After
    fun stopBackend() {
        backend?.destroy()
    }

    @Test
    fun unpaidPurchaseIsCanceled() {
        val activity = buy(paid = false)
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.tvLog))
        assertTrue(logged("خرید کنسل شد"))
        assertFalse(activity.isFinishing)
        // The second launch uses an empty sku, which the stub's purchaseProduct turns into a
        // failure to begin the flow.
        buy(sku = "")
        assertTrue(logged("امکان خرید نیست"))
    }

    @Test
    fun registeredPurchaseIsConsumedAndClosingDisconnects() {
        startBackend()
        // Stores a nonzero user id, because Backend answers valid false when user_id is "0".
        PreferenceManager.getDefaultSharedPreferences(App.context).edit().putString("us_id", "42").commit()
        val activity = buy()
        assertTrue(logged("مصرف محصول انجام شد"))
        assertTrue(activity.isFinishing)
        assertTrue(logged("اتصال بازار قطع شد"))
    }

    @Test
    fun refusedPurchaseStaysUnconsumed() {
        startBackend()
        val activity = buy()
        assertTrue(logged(" ثبت خرید: ناموفق"))
        assertFalse(logs().any { it.startsWith("مصرف محصول") })
        assertFalse(activity.isFinishing)
    }

    @Test
    fun unreachableBackendIsLogged() {
        // No backend is started here, so the POST to the chosen port fails to connect.
        val activity = buy()
        assertTrue(logged("خطا در ثبت خرید:"))
        assertFalse(activity.isFinishing)
    }
}
