/*
 * None, with code 0, is the only value code() can return.
 */
package net.lordenix.payments.domain.enums

/** Where a payment comes from, carried by the gateway as its code. */
enum class SourceType(private val value: Int) {
    None(0);

    fun code() = value
}
