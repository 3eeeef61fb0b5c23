/*
 * Tests PaymentViewModel against a local gateway through a real OkHttp client and NetworkModule's
 * API. Each view-model call returns LiveData, and result() keeps the main looper running until
 * that LiveData emits. Calls depend on order: settings must load first, because pay reads the
 * merchant settings and endpoints the view model kept from that load, and the receipt test reads
 * PaymentManager.config, which holds the config from that load.
 */
package net.lordenix.payments

import androidx.lifecycle.LiveData
import org.robolectric.RuntimeEnvironment
import di.NetworkModule
import manager.PaymentManager
import net.lordenix.payments.data.remote.request.PaymentRequestModel
import net.lordenix.payments.domain.enums.Country
import net.lordenix.payments.domain.enums.PaymentFormType
import net.lordenix.payments.domain.enums.ProcessMethod
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import request.PaymentRequest
import request.ReceiptRequest
import response.PaymentResponse
import result.ResultState
import stubs.StubGateway
import util.PaymentUtils
import viewmodel.PaymentViewModel

@RunWith(RobolectricTestRunner::class)
class PaymentViewModelTest {
    private val gateway = StubGateway()
    private val viewModel: PaymentViewModel

    init {
        // The SDK is pointed at this test's server before the API is built below.
        System.setProperty("lordenix.baseUrl", gateway.url)
        val client = OkHttpClient()
        viewModel = PaymentViewModel(NetworkModule.paymentApi(client), client)
    }

    @After
    fun stopGateway() = gateway.stop()

    /**
     * A null emission keeps the wait going, so only a non-null value counts. The observer is never
     * removed.
     */
    private fun <T> result(data: LiveData<T>): T {
        var value: T? = null
        data.observeForever { value = it }
        waitUntil { value != null }
        return value!!
    }

    /**
     * The amount is 0 in this BillPay request. The default keys are the merchant id plus "-secret"
     * and "-access", so passing any other secret makes the gateway refuse the settings.
     */
    private fun load(merchant: String, secretKey: String = "$merchant-secret") = result(
        viewModel.loadSettings(
            PaymentRequest(
                PaymentFormType.BillPay, "ORDER-1", merchant, 0.0, Country.IN, "", "Asha", "", "Rao",
                "9876543210", "asha@mail.example", false, true, secretKey, "$merchant-access",
            )
        )
    )

    private fun pay(amount: Double, method: ProcessMethod, detail: String): ResultState<PaymentResponse?> {
        // The details come from the last successful load, so pay throws when nothing has loaded.
        val details = viewModel.merchantSetting()!!.details
        // The detail is encrypted with the public key the settings returned, which is what the
        // gateway decrypts with its private key.
        val tender = PaymentUtils.encryptWithPublicKey(detail.toByteArray(), details.publicKey)
        val request = PaymentRequestModel(details.merchantId, details.token, "ORDER-1", amount, method, tender)
        return result(viewModel.processPayment(viewModel.sdkEndpoints()!!.endpoints.paymentUrl, request))
    }

    @Test
    fun settingsLoadForGoodKeysAndWrongKeysGetTheMappedText() {
        // The gateway refuses with Key_InvalidMerchant, and the error maps that key to text
        // through the application context.
        val wrong = load("demo", secretKey = "wrong") as ResultState.ErrorState
        assertEquals("Merchant billpay form not configured.", wrong.error.message(RuntimeEnvironment.getApplication()))
        load("demo") as ResultState.SuccessState
        assertEquals("Demo Shop", viewModel.merchantSetting()!!.details.merchantName)
        // After a load, the base URL is the one the settings' config returned.
        assertEquals(gateway.url, PaymentUtils.getBaseUrl())
        assertEquals(true, viewModel.paymentConfig()!!.isRetryEnabled)
    }

    @Test
    fun acceptedUpiPaymentIsPostedTwiceThenAuthorizedOnTheReceipt() {
        load("demo")
        val payment = (pay(150.0, ProcessMethod.UPI, "asha@okbank") as ResultState.SuccessState).data!!
        // The demo merchant's transaction ids are 20 characters long.
        assertEquals(20, payment.transactionId.length)
        val request = ReceiptRequest(1, viewModel.merchantSetting()!!.details.token, payment.transactionId)
        // The gateway counts every lookup of a transaction, so the first two receipts read 1
        // (posted) and the third reads 2 (authorized).
        val statuses = (1..3).map {
            (result(viewModel.fetchReceipt(PaymentManager.config!!.endpoints.receiptUrl, request)) as ResultState.SuccessState).data!!.transactionStatus
        }
        assertEquals(listOf(1, 1, 2), statuses)
    }

    @Test
    fun badUpiIdIsRefusedWithItsMappedText() {
        load("demo")
        // "asha" has no "@", so the gateway refuses it as a UPI id.
        val refused = pay(150.0, ProcessMethod.UPI, "asha") as ResultState.ErrorState
        assertEquals("Entered UPI ID is incorrect.", refused.error.message(RuntimeEnvironment.getApplication()))
    }

    @Test
    fun amountOverTheLimitEndsFailedWithItsReason() {
        load("corner")
        val payment = (pay(900.0, ProcessMethod.NetBanking, "HDFC") as ResultState.SuccessState).data!!
        // The config's "%s/%s" transaction text builds "corner/" plus the id, the path form the
        // gateway's transactions route splits back apart.
        val id = PaymentUtils.formatTransactionText("corner", payment.transactionId)
        // Only the third lookup is kept. By then the amount of 900 is over the corner merchant's
        // limit, so the status is 3 (failed) with that reason.
        val status = (1..3).map { (result(viewModel.fetchTransactionStatus(id)) as ResultState.SuccessState).data!! }.last()
        assertEquals(3 to "Amount is over the merchant's limit.", status.status to status.failure.reason)
    }
}
