/*
 * Drives one whole payment under Robolectric against a local gateway server. The flow's init has
 * an order the SDK depends on: it points the SDK at the server through the lordenix.baseUrl
 * property, collects crashes from any thread, lets MerchantActivity start a payment, then builds
 * PaymentActivity from the intent the merchant started. The server answers on its own thread,
 * while Robolectric's main looper only runs posted work when it is idled. For that reason pay,
 * waitForDialog and tap all step the main clock forward while they wait. The top-level idle and
 * waitUntil are shared with tests that need no flow.
 */
package net.lordenix.payments

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import example.MerchantActivity
import java.time.Duration
import java.util.Collections
import net.lordenix.payments.domain.service.Theme
import net.lordenix.payments.ui.PaymentActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.StubGateway

/** Drives one payment under Robolectric: the merchant's app, the customer's taps and the gateway stand-in. */
class PaymentFlow(amount: Double, merchantId: String = "demo", accessKey: String = "$merchantId-access", theme: Theme? = null) {
    /**
     * The server starts listening as soon as it is built, so whoever owns the flow must call
     * gateway.stop.
     */
    val gateway = StubGateway()
    val merchant: MerchantActivity
    val screen: ActivityController<PaymentActivity>
    val activity: PaymentActivity
    /**
     * The list is synchronized because the handler may add to it from any thread while the test
     * thread reads it.
     */
    private val crashes = Collections.synchronizedList(mutableListOf<Throwable>())

    init {
        System.setProperty("lordenix.baseUrl", gateway.url)
        // This replaces the process-wide default handler. An uncaught throw on a thread with no
        // handler of its own is then recorded instead of lost, and the handler stays in place
        // after this flow ends.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        merchant = Robolectric.buildActivity(MerchantActivity::class.java).setup().get()
        merchant.pay(amount, merchantId, accessKey, theme)
        // Building from the merchant's started intent gives PaymentActivity the extras the SDK put
        // there. setup takes the activity through create, start and resume.
        screen = Robolectric.buildActivity(PaymentActivity::class.java, shadowOf(merchant).nextStartedActivity).setup()
        activity = screen.get()
    }

    /** Runs the clock on by [duration], then for a second of real time, and gives what any thread threw meanwhile. */
    fun crashesWithin(duration: Duration): List<Throwable> {
        // This advances the paused main clock, for example past timers that are due within the
        // duration.
        idle(duration)
        // Twenty rounds of a 50 ms sleep followed by an idle give background threads about a
        // second of real time, and run on the main thread whatever they post back.
        repeat(20) { Thread.sleep(50); idle() }
        // The live list is returned, not a copy.
        return crashes
    }

    /** Picks the method on the start screen, types the fields and taps Pay. */
    fun pay(method: Int, vararg fields: Pair<Int, String>) {
        // The start screen may not have its Pay button yet when the flow is built, so this polls
        // until it exists.
        waitUntil { activity.findViewById<View>(R.id.payButton) != null }
        activity.findViewById<RadioGroup>(R.id.methodGroup).check(method)
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }
        activity.findViewById<View>(R.id.payButton).performClick()
    }

    /** The page that the bank/card web view was given, or null. */
    fun loadedUrl(): String? = activity.findViewById<WebView>(R.id.webView)?.let { shadowOf(it).lastLoadedUrl }

    /**
     * getLatestDialog keeps returning the last dialog created even after it is dismissed, so a
     * dialog that is no longer showing counts as none.
     */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The text of a view in the dialog on screen, or null. */
    fun dialogText(id: Int = android.R.id.message) = dialog()?.findViewById<TextView>(id)?.text?.toString()

    /**
     * This polls until the showing dialog has the view with text, then prints the alert title
     * (empty when there is none) and the text to the test output.
     */
    fun waitForDialog(id: Int = android.R.id.message): String {
        waitUntil { dialogText(id) != null }
        return dialogText(id)!!.also { println("Dialog: ${dialogText(androidx.appcompat.R.id.alertTitle) ?: ""} $it") }
    }

    /**
     * The !! fails the test at once when no dialog is showing. The idle afterwards runs the work
     * the click posted.
     */
    fun tap(id: Int) {
        dialog()!!.findViewById<View>(id).performClick()
        idle()
    }
}

/**
 * idleFor moves the main looper's clock forward by the duration and runs every task due within it,
 * 50 ms by default.
 */
fun idle(duration: Duration = Duration.ofMillis(50)) = shadowOf(Looper.getMainLooper()).idleFor(duration)

/** Runs the main looper, 50 ms of its clock at a time, while the gateway answers. */
fun waitUntil(condition: () -> Boolean) {
    // The deadline is measured in wall time, so a condition that is never met fails with "timed
    // out" after 20 seconds instead of hanging.
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        // The short sleep lets the server thread answer before each 50 ms step of the main clock.
        Thread.sleep(5)
        idle()
    }
}
