package net.lordenix.payments.domain.service

/** The merchant's colours, as "#RRGGBB" or "#AARRGGBB". */
data class Theme(
    val primaryColor: String,
    val accentColor: String,
)
