package response

/** otpUrl is the gateway's page for card, net banking and wallet payments. */
data class PaymentResponse(
    val transactionId: String,
    val otpUrl: String,
)
