/*
 * Checks how the SDK entry point handles a payment request before any network work happens. A
 * request with a bad profile field or amount must report to the listener's onFailure at once and
 * must start no screen. A valid request must store the request and the listener in PaymentManager
 * and start PaymentActivity from the merchant's activity. Every call goes through pay, which
 * builds a fresh client from Initialize and collects each failure message in failures.
 */
package net.lordenix.payments

import android.app.Activity
import manager.PaymentManager
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel
import net.lordenix.payments.domain.service.CustomerProfile
import net.lordenix.payments.domain.service.PaymentResultWithDataListener
import net.lordenix.payments.ui.PaymentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LordeNixTest {
    /**
     * Messages are appended in arrival order, so one list comparison checks which calls failed,
     * with which text, and that each failed only once.
     */
    private val failures = mutableListOf<String>()
    private val listener = object : PaymentResultWithDataListener {
        override fun onSuccess(receipt: PaymentReceiptResponseModel) {}

        override fun onFailure(message: String) {
            failures += message
        }
    }
    /**
     * Robolectric records every intent this activity starts, so its shadow's nextStartedActivity
     * shows whether the SDK opened a screen.
     */
    private val merchant = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun pay(profile: CustomerProfile, amount: Double = 150.0) =
        LordeNix.Initialize("demo", "demo-access", "demo-secret", profile).build()
            .doPayment(merchant, amount, "ORDER-1", onPaymentResultWithDataListener = listener)

    @Test
    fun badProfileFailsAtOnceWithTheLastFaultsMessage() {
        // The second argument is the first name (the next test reads it back as firstName). This
        // profile has both a blank first name and a bad email, yet only the email message is
        // expected, so a call reports a single message even when several fields fail.
        pay(CustomerProfile("", " ", "", "Rao", "9876543210", "not-an-email"))
        // A five-digit phone number is refused.
        pay(CustomerProfile("", "Asha", "", "Rao", "98765", "asha@mail.example"))
        // 12345678901.0 has eleven digits before the point, one more than the limit named in the
        // message.
        pay(CustomerProfile("", "Asha", "", "Rao", "9876543210", "asha@mail.example"), amount = 12345678901.0)
        assertEquals(
            listOf("Invalid email id.", "Invalid phone number.", "Amount should not be more than 10 digits."),
            failures,
        )
        // None of the three refused calls started an activity.
        assertNull(shadowOf(merchant).nextStartedActivity)
    }

    @Test
    fun goodProfileFillsPaymentManagerAndStartsThePaymentActivity() {
        // A 60-character first name is expected back as its first 50 characters plus "...", so
        // longer names are cut before they are stored.
        pay(CustomerProfile("", "A".repeat(60), "", "Rao", "9876543210", "asha@mail.example"))
        val request = PaymentManager.paymentRequest()!!
        assertEquals("A".repeat(50) + "...", request.firstName)
        // Comparing pairs checks the order id passed to doPayment and the merchant id given to
        // Initialize in one assert.
        assertEquals("ORDER-1" to "demo", request.orderId to request.merchantId)
        // The anonymous listener has identity equality, so this proves PaymentManager holds the
        // very object that was passed in.
        assertEquals(listener, PaymentManager.onPaymentResultWithDataListener())
        assertEquals(PaymentActivity::class.java.name, shadowOf(merchant).nextStartedActivity.component!!.className)
        assertEquals(emptyList<String>(), failures)
    }
}
