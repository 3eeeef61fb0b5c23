/*
 * Body posted by PaymentApi.paymentStatus to the status URL.
 */
package request

data class PaymentStatusRequest(
    val merchantId: String,
    val paymentId: String,
)
