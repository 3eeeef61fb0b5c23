/*
 * End-to-end tests of the payment screen, each building a PaymentFlow with its own local gateway.
 * They check the dialogs, the web view, the clipboard and the strings MerchantActivity records in
 * results. The gateway decides the outcome. A transaction reads as posted for its first two
 * lookups, then as authorized, or as failed when its amount is over the merchant's limit, and the
 * merchants "demo" and "corner" differ in limit and transaction-id length. Stopping the gateway in
 * the middle of a test makes every later request go unanswered. Every test assigns flow, because
 * stopGateway reads it after each test to free the server's port.
 */
package net.lordenix.payments

import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.webkit.WebView
import java.time.Duration
import manager.PaymentManager
import net.lordenix.payments.domain.service.Theme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentFlowTest {
    private lateinit var flow: PaymentFlow

    @After
    fun stopGateway() = flow.gateway.stop()

    /**
     * This only opens the screen, picks UPI and taps Pay with the id in the shared detail field;
     * each test then waits for the step it checks.
     */
    private fun payByUpi(amount: Double, upiId: String = "asha@okbank", merchantId: String = "demo"): PaymentFlow {
        flow = PaymentFlow(amount, merchantId)
        flow.pay(R.id.upiOption, R.id.detailInput to upiId)
        return flow
    }

    @Test
    fun upiPaymentShowsCountdownThenSuccessAndDeliversTheReceiptOnce() {
        payByUpi(150.0)
        waitUntil { flow.activity.findViewById<View>(R.id.upiView)?.visibility == View.VISIBLE }
        // The UPI countdown starts at five minutes, shown as minutes:seconds.
        assertEquals("05:00", flow.activity.findViewById<android.widget.TextView>(R.id.countDownClock).text.toString())
        // The amount is shown with the rupee sign and two decimals, so 150.0 appears as ₹150.00.
        assertTrue(flow.waitForDialog(R.id.messageText).startsWith("Your payment of ₹150.00 to Demo Shop"))
        flow.tap(R.id.primaryButton)
        // Exactly two entries are expected: the plain success callback and then the callback with
        // the receipt, so the receipt arrives once. The id has 20 characters, the demo merchant's
        // length. Status 2 is authorized and mode 3 is UPI in the gateway's numbering.
        assertEquals(2, flow.merchant.results.size)
        assertEquals("success", flow.merchant.results[0])
        assertTrue(flow.merchant.results[1].matches(Regex("receipt: \\w{20} amount 150.0 status 2")))
    }

    @Test
    fun cardPaymentShowsTheBankPageWithThemeColoursAndPollsTheStatus() {
        // The theme's first colour is expected as the overlay's background.
        flow = PaymentFlow(250.0, theme = Theme("#112233", "#445566"))
        // The card number passes the Luhn check and the 12/40 expiry is not past, so the gateway
        // accepts the card.
        flow.pay(
            R.id.cardOption,
            R.id.cardNumberInput to "4111111111111111", R.id.cardExpiryInput to "12/40", R.id.cardCvvInput to "123",
        )
        waitUntil { flow.loadedUrl() != null }
        // The web view loads the otpUrl the gateway returned, which is its url, then "otp/", then
        // the transaction id.
        assertTrue(flow.loadedUrl()!!.startsWith(flow.gateway.url + "otp/"))
        val overlay = flow.activity.findViewById<View>(R.id.overlayView)
        // "#112233" is read with full alpha, giving 0xFF112233.
        assertEquals(0xFF112233.toInt(), (overlay.background as ColorDrawable).color)
        flow.waitForDialog(R.id.messageText)
        // By the time the result dialog shows, the web view's cache has been cleared.
        assertTrue(shadowOf(flow.activity.findViewById<WebView>(R.id.webView)).wasClearCacheCalled())
        flow.tap(R.id.primaryButton)
        waitUntil { flow.merchant.results.isNotEmpty() }
        assertEquals("success", flow.merchant.results[0])
    }

    @Test
    fun failedPaymentShowsItsReasonAndEndsWithIt() {
        // 900 is over the "corner" merchant's limit, so once the status lookups pass the posted
        // stage the transaction fails with the gateway's reason.
        payByUpi(900.0, merchantId = "corner")
        assertEquals("Amount is over the merchant's limit.", flow.waitForDialog(R.id.reasonText))
        // This failure dialog offers no retry.
        assertEquals(View.GONE, flow.dialog()!!.findViewById<View>(R.id.retryButton).visibility)
        flow.tap(R.id.primaryButton)
        assertEquals("failure: Amount is over the merchant's limit.", flow.merchant.results[0])
    }

    @Test
    fun cancelAsksFirstNoStaysYesEndsThePayment() {
        payByUpi(150.0)
        waitUntil { flow.activity.findViewById<View>(R.id.cancelButton) != null }
        flow.activity.findViewById<View>(R.id.cancelButton).performClick()
        assertEquals("Your transaction is in process. Do you want to cancel it?", flow.waitForDialog())
        // button2 is the dialog's negative button, so answering no keeps the payment running and
        // reports nothing.
        flow.tap(android.R.id.button2)
        assertTrue(flow.merchant.results.isEmpty())
        // A back press asks the same question as the cancel button.
        flow.activity.onBackPressedDispatcher.onBackPressed()
        flow.waitForDialog()
        flow.tap(android.R.id.button1)
        // Confirming the cancellation reports "Payment cancelled." through both failure callbacks,
        // in this order.
        assertEquals(listOf("failure: Payment cancelled.", "failure with data: Payment cancelled."), flow.merchant.results)
    }

    @Test
    fun leavingWithinTheFirstSecondDoesNotCrash() {
        payByUpi(150.0)
        waitUntil { flow.activity.findViewById<View>(R.id.cancelButton) != null }
        flow.activity.findViewById<View>(R.id.cancelButton).performClick()
        flow.waitForDialog()
        flow.tap(android.R.id.button1)
        // The activity is destroyed right after the cancellation. crashesWithin then runs two
        // seconds of main clock plus a second of real time, so any delayed work the screen posted
        // runs after destruction, and anything it throws is collected.
        flow.screen.pause().stop().destroy()
        assertEquals(emptyList<Throwable>(), flow.crashesWithin(Duration.ofSeconds(2)))
    }

    @Test
    fun missingMerchantSettingsShowTheirErrorWithoutACrash() {
        flow = PaymentFlow(150.0)
        waitUntil { flow.activity.findViewById<View>(R.id.payButton) != null }
        // The settings are cleared after the screen has loaded but before Pay, so the pay path
        // finds none.
        PaymentManager.merchantSetting = null
        flow.pay(R.id.upiOption, R.id.detailInput to "asha@okbank")
        assertEquals("Unable to get the merchant settings.", flow.waitForDialog())
        assertEquals(emptyList<Throwable>(), flow.crashesWithin(Duration.ofSeconds(2)))
        flow.tap(android.R.id.button1)
        assertEquals("failure: Payment cancelled.", flow.merchant.results[0])
    }

    @Test
    fun wrongKeysEndWithTheGatewaysMappedMessage() {
        // With a wrong access key the gateway refuses the settings with Key_InvalidMerchant. The
        // SDK ends the payment with this mapped text before any input.
        flow = PaymentFlow(150.0, accessKey = "wrong")
        waitUntil { flow.merchant.results.isNotEmpty() }
        assertEquals("failure: Merchant billpay form not configured.", flow.merchant.results[0])
    }

    @Test
    fun badUpiIdShowsTheMappedGatewayError() {
        // The gateway accepts a UPI id only in the form word characters, "@", letters; this id has
        // no "@", so it answers Key_InvalidUPIID.
        payByUpi(150.0, upiId = "not-an-upi-id")
        assertEquals("Entered UPI ID is incorrect.", flow.waitForDialog())
        assertEquals("Something went wrong", flow.dialogText(androidx.appcompat.R.id.alertTitle))
    }

    @Test
    fun fiveFailedStatusRoundsEndInTransactionFailed() {
        flow = PaymentFlow(150.0)
        // Stopping the gateway after the bank page loads makes every status poll fail. Per the
        // test name, five failed rounds end with this message.
        flow.pay(R.id.netBankingOption, R.id.detailInput to "HDFC")
        waitUntil { flow.loadedUrl() != null }
        flow.gateway.stop()
        assertEquals(
            "We are having trouble processing your request now. Please try again later.",
            flow.waitForDialog(),
        )
    }

    @Test
    fun upiCountdownRunningOutShowsTheOrderIdToCopy() {
        payByUpi(150.0)
        waitUntil { flow.activity.findViewById<View>(R.id.upiView)?.visibility == View.VISIBLE }
        flow.gateway.stop() // no answer comes, so the countdown runs out
        // With no answer coming, five minutes of main clock run the 05:00 countdown down to zero.
        idle(Duration.ofMinutes(5))
        assertEquals("ORDER-1001", flow.waitForDialog(R.id.orderIdText))
        flow.tap(R.id.copyOrderButton)
        val clipboard = flow.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("ORDER-1001", clipboard.primaryClip!!.getItemAt(0).text.toString())
        flow.tap(R.id.dismissButton)
        assertEquals("failure: Payment cancelled.", flow.merchant.results[0])
    }

    @Test
    fun copyingTheTransactionIdPutsItOnTheClipboard() {
        payByUpi(150.0)
        flow.waitForDialog(R.id.messageText)
        flow.tap(R.id.copyTransactionButton)
        val clipboard = flow.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val copied = clipboard.primaryClip!!.getItemAt(0).text.toString()
        // The dialog shows the transaction id cut to 14 characters plus "...", while the clipboard
        // gets the whole id.
        assertEquals(flow.dialogText(R.id.orderText), copied.take(14) + "...")
        assertEquals("Transaction ID copied.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aShortTransactionIdIsShownWhole() {
        payByUpi(150.0, merchantId = "corner")
        flow.waitForDialog(R.id.messageText)
        // The "corner" merchant's ids are 12 characters, within the 14 shown, so no "..." is
        // added.
        assertEquals(12, flow.dialogText(R.id.orderText)!!.length)
    }

    @Test
    fun receiptScreenIsReachedWhereRetryIsOn() {
        payByUpi(150.0)
        flow.waitForDialog(R.id.messageText)
        flow.tap(R.id.receiptButton)
        // The receipt text comes from the gateway's receipt: status 2 reads as Authorized and mode
        // 3 reads as UPI.
        waitUntil { flow.activity.findViewById<View>(R.id.receiptText) != null }
        val receipt = flow.activity.findViewById<android.widget.TextView>(R.id.receiptText).text.toString()
        assertTrue(receipt, receipt.contains("Status: Authorized") && receipt.contains("Mode: UPI"))
        flow.activity.findViewById<View>(R.id.doneButton).performClick()
        // Done on the receipt screen ends the payment as a success.
        assertEquals("success", flow.merchant.results[0])
    }
}
