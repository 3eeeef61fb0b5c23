package net.lordenix.payments.data.remote.response

import java.io.Serializable

/** transactionStatus is a PaymentStatus code and paymentMode a PaymentUtils.paymentModeName code. */
data class PaymentReceiptResponseModel(
    val transactionId: String,
    val orderId: String,
    val amount: Double,
    val transactionStatus: Int,
    val reasonMessage: String?,
    val paymentMode: Int,
    val transactionTime: String,
) : Serializable
