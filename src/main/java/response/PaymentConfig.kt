/*
 * loadSettings overwrites country with the payment request's country; isRetryEnabled and tenant
 * come from the gateway.
 */
package response

import net.lordenix.payments.domain.enums.Country

/** The gateway's payment options; country is the merchant's, set from the payment request. */
data class PaymentConfig(
    val environment: Environment,
    val isRetryEnabled: Boolean,
    val tenant: String,
    val country: Country = Country.IN,
)

data class Environment(
    val id: Int,
)
