package net.lordenix.payments.domain.enums

/** How the customer pays. CardNotPresent is a card typed in by the customer. */
enum class ProcessMethod { UPI, CardNotPresent, NetBanking, Wallets }
