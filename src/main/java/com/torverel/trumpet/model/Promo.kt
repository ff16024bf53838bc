/*
 * Describes one promo item. filters, targetAppAndroid, subtitle, icon, ctaButton and androidAction
 * may be null; the other fields are always required.
 */
package com.torverel.trumpet.model

data class Promo(
    val id: String,
    val filters: Filters?,
    val templateId: Template,
    val contentType: ContentType,
    val targetAppAndroid: TargetApp?,
    val backgroundImage: Image,
    val title: Text,
    val subtitle: Text?,
    val icon: Image?,
    val ctaButton: CTAButton?,
    val expanded: ExpandedMessage,
    val androidAction: CTAAction?,
)
