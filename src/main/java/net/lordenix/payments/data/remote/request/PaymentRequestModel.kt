package net.lordenix.payments.data.remote.request

import java.io.Serializable
import net.lordenix.payments.domain.enums.ProcessMethod

/**
 * One payment as the gateway takes it. encryptedTenderInfo holds the method's detail in plain
 * text until WaitingFragment encrypts it in place.
 */
data class PaymentRequestModel(
    val merchantId: String,
    val token: String,
    val orderId: String,
    val amount: Double,
    val processMethod: ProcessMethod,
    var encryptedTenderInfo: String,
) : Serializable
