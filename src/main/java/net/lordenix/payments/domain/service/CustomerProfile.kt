package net.lordenix.payments.domain.service

/** The customer who pays; LordeNix.doPayment checks it before the payment starts. */
data class CustomerProfile(
    val title: String,
    val firstName: String,
    val middleName: String,
    val lastName: String,
    val phone: String,
    val email: String,
)
