/*
 * Held in PaymentManager; PaymentFragment copies merchantId and token into every payment request.
 */
package response

data class MerchantSetting(
    val details: MerchantDetails,
)

/** publicKey is the base64 body of a PKCS#1 RSA public key; token is this session's. */
data class MerchantDetails(
    val merchantId: String,
    val merchantName: String,
    val publicKey: String,
    val token: String,
)
