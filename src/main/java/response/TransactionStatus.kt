/*
 * Returned by both transactionStatus and paymentStatus; failure.reason may be null.
 */
package response

/** status is a PaymentStatus code. */
data class TransactionStatus(
    val transactionId: String,
    val status: Int,
    val failure: Failure,
)

data class Failure(
    val reason: String?,
)
