/*
 * Fragments cast their activity to this type to end the payment with a receipt, a cancel or a
 * message.
 */
package interfaces

import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel

/** The activity that hosts the payment and ends it. */
interface ActivityController {
    fun completePayment(receipt: PaymentReceiptResponseModel)
    fun closePayment()
    fun displayMessage(message: String)
}
