/*
 * Groups the display settings used across the code: a refresh interval in hours, a title,
 * subtitle, CTA button and an expanded view with its own text and button styles. DEFAULT is one
 * complete fallback instance built entirely from fixed literals.
 */
package com.torverel.trumpet.model

data class GlobalConfig(
    val refreshIntervalHours: Int,
    val carouselTitle: TitleConfig,
    val title: TextConfig,
    val subtitle: TextConfig,
    val ctaButton: CtaButtonConfig,
    val expanded: ExpandedConfig,
) {
    companion object {
        /**
         * The expanded block repeats the top-level shape with three TextConfig entries instead of
         * two, and swaps the CTA button's two colors. Its CtaTextConfig also differs in the third
         * to fifth strings. refreshIntervalHours starts at 24.
         */
        val DEFAULT: GlobalConfig = GlobalConfig(
            24,
            TitleConfig("Discover"),
            TextConfig(Color("#FFFFFF")),
            TextConfig(Color("#FFFFFF")),
            CtaButtonConfig(
                Color("#1B155A"),
                Color("#CCFFFFFF"),
                CtaTextConfig(
                    "Read",
                    "Read",
                    "Get",
                    "Read",
                    "Read",
                    "Get",
                    "Get",
                    false
                ),
            ),
            ExpandedConfig(
                TextConfig(Color("#292929")),
                TextConfig(Color("#4B4F51")),
                TextConfig(Color("#4B4F51")),
                CtaButtonConfig(
                    Color("#FFFFFF"),
                    Color("#1B155A"),
                    CtaTextConfig(
                        "Read",
                        "Read",
                        "Upgrade",
                        "Get",
                        "Get",
                        "Get",
                        "Get",
                        false
                    ),
                ),
            )
        )
    }
}
