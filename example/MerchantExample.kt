/*
 * Drives one UPI payment from start to end. The amount and UPI id come from system properties,
 * with 150 and a default id when unset. It then waits for whichever result dialog appears, taps
 * that dialog's closing button, and waits for the merchant's listeners before stopping the
 * gateway.
 */
package example

import net.lordenix.payments.PaymentFlow
import net.lordenix.payments.R
import net.lordenix.payments.waitUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Runs the example under Robolectric against the gateway stand-in: the merchant's app pays, the
 * customer picks UPI, types the UPI id, pays and closes the result; each dialog's text and what the
 * merchant's listeners receive are printed.
 *     mvn -q test -Dtest=MerchantExample -Dupi=asha@okbank -Damount=150
 */
@RunWith(RobolectricTestRunner::class)
class MerchantExample {
    @Test
    fun run() {
        val flow = PaymentFlow(System.getProperty("amount", "150").toDouble())
        flow.pay(R.id.upiOption, R.id.detailInput to System.getProperty("upi", "asha@okbank"))
        // Maps each dialog's text view to the button that closes it; the last pair is a plain
        // AlertDialog's message and positive button.
        val buttons = mapOf(R.id.messageText to R.id.primaryButton, R.id.reasonText to R.id.primaryButton, android.R.id.message to android.R.id.button1)
        waitUntil { buttons.keys.any { flow.dialogText(it) != null } }
        val (text, button) = buttons.entries.first { flow.dialogText(it.key) != null }
        flow.waitForDialog(text)
        flow.tap(button)
        waitUntil { flow.merchant.results.isNotEmpty() }
        flow.gateway.stop()
    }
}
