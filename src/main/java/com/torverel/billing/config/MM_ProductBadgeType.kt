/*
 * Badge kinds for the first product, held as nullable in MM_BillingConfigData.
 */
package com.torverel.billing.config

enum class MM_ProductBadgeType {
    DISCOUNT_PERCENTAGE,
    MOST_POPULAR,
}
