package request

import net.lordenix.payments.domain.enums.Country
import net.lordenix.payments.domain.enums.PaymentFormType

/** What LordeNix.doPayment was asked for; merchantId is the sub-domain id. */
data class PaymentRequest(
    val formType: PaymentFormType,
    val orderId: String,
    val merchantId: String,
    val amount: Double,
    val country: Country,
    val title: String,
    val firstName: String,
    val middleName: String,
    val lastName: String,
    val phone: String,
    val email: String,
    val autoContrast: Boolean,
    val showReceipt: Boolean,
    val secretKey: String,
    val accessKey: String,
)
