/*
 * Starts one payment through LordeNix with a fixed customer profile and order id, passing both
 * listener kinds, and records every callback in results in the order it arrives. PaymentActivity
 * calls the plain listener before the data one, so a success leaves results as "success" then
 * "receipt: ..." and a cancel leaves "failure: ..." then "failure with data: ...".
 */
package example

import android.app.Activity
import net.lordenix.payments.LordeNix
import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel
import net.lordenix.payments.domain.service.CustomerProfile
import net.lordenix.payments.domain.service.PaymentResultListener
import net.lordenix.payments.domain.service.PaymentResultWithDataListener
import net.lordenix.payments.domain.service.Theme

/** A merchant's app: it takes a payment through the library and prints what its listeners receive. */
class MerchantActivity : Activity() {
    val results = mutableListOf<String>()

    /**
     * With only amount given, merchant is "demo", the access key "demo-access" and the secret
     * "demo-secret"; a null theme is passed on as is.
     */
    fun pay(amount: Double, merchant: String = "demo", accessKey: String = "$merchant-access", theme: Theme? = null) {
        val profile = CustomerProfile("Ms", "Asha", "", "Rao", "9876543210", "asha.rao@mail.example")
        LordeNix.Initialize(merchant, accessKey, "$merchant-secret", profile).theme(theme).build().doPayment(
            this,
            amount,
            "ORDER-1001",
            object : PaymentResultListener {
                override fun onSuccess() = report("success")

                override fun onFailure(message: String) = report("failure: $message")
            },
            object : PaymentResultWithDataListener {
                override fun onSuccess(receipt: PaymentReceiptResponseModel) = report(
                    "receipt: ${receipt.transactionId} amount ${receipt.amount} status ${receipt.transactionStatus}"
                )

                override fun onFailure(message: String) = report("failure with data: $message")
            },
        )
    }

    private fun report(line: String) {
        println("Merchant's listener: $line")
        results += line
    }
}
