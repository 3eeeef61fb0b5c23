/*
 * BillPay is the only form type a PaymentRequest can carry.
 */
package net.lordenix.payments.domain.enums

enum class PaymentFormType { BillPay }
