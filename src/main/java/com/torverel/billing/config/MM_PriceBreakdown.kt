/*
 * Periods a price breakdown can use, held as nullable in MM_BillingConfigData.
 */
package com.torverel.billing.config

enum class MM_PriceBreakdown {
    ANNUAL,
    MONTHLY,
    WEEKLY
}
