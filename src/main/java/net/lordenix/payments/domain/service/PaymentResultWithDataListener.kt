/*
 * PaymentActivity calls it right after the plain listener, with the same message on failure.
 */
package net.lordenix.payments.domain.service

import net.lordenix.payments.data.remote.response.PaymentReceiptResponseModel

/** Tells the merchant how the payment ended, with the receipt on success. */
interface PaymentResultWithDataListener {
    fun onSuccess(receipt: PaymentReceiptResponseModel)
    fun onFailure(message: String)
}
