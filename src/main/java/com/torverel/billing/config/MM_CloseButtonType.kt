/*
 * Two close button styles, chosen through MM_BillingConfigData.closeButtonType.
 */
package com.torverel.billing.config

enum class MM_CloseButtonType {
    TOP_BUTTON,
    NOT_NOW,
}
