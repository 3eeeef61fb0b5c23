/*
 * ReceiptFragment maps receipt codes 1 to 3 back to these names.
 */
package net.lordenix.payments.domain.enums

/** A transaction's status, carried by the gateway as its code. */
enum class PaymentStatus(private val value: Int) {
    Posted(1),
    Authorized(2),
    Failed(3);

    fun code() = value
}
