package net.lordenix.payments.domain.enums

/** Names are ISO country codes: PaymentUtils.formatCurrency builds the locale from them. */
enum class Country { IN }
