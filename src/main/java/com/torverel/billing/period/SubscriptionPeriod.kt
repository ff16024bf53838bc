package com.torverel.billing.period

/**
 * Returned by the toSubscriptionPeriod extensions, which give null for periods outside these three.
 */
enum class SubscriptionPeriod {
    ANNUAL,
    MONTHLY,
    WEEKLY
}
