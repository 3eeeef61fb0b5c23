/*
 * PaymentActivity calls one of these once, just before it finishes.
 */
package net.lordenix.payments.domain.service

/** Tells the merchant how the payment ended. */
interface PaymentResultListener {
    fun onSuccess()
    fun onFailure(message: String)
}
