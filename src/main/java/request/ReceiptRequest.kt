/*
 * Body posted by PaymentApi.receipt to the receipt URL.
 */
package request

data class ReceiptRequest(
    val paymentMode: Int,
    val token: String,
    val transactionId: String,
)
