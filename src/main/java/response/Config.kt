/*
 * Gson fills these from the settings response; the endpoints are full URLs passed as @Url, not
 * paths under the base URL.
 */
package response

/** The SDK config that the gateway serves with the merchant's settings. */
data class Config(
    val endpoints: Endpoints,
    val messages: Messages,
)

data class Endpoints(
    val paymentUrl: String,
    val receiptUrl: String,
    val statusUrl: String,
)

/** Text templates for String.format, and the gateway's URLs. */
data class Messages(
    val billPayText: String?,
    val merchantText: String?,
    val upiText: String?,
    val transactionText: String?,
    val baseUrl: String,
    val resourceBaseUrl: String?,
)
