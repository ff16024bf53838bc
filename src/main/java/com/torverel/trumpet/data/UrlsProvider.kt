/*
 * Builds the download addresses for the promo config, the inbox, message pages and the banner
 * page. The config and inbox paths join the base address, the environment value and a language
 * resolved against a fixed list. The banner address depends only on the environment.
 */
package com.torverel.trumpet.data

import com.torverel.trumpet.MM_Trumpet
import com.torverel.trumpet.model.Environment
import com.torverel.trumpet.model.Promo

internal object UrlsProvider {

    // The system property "trumpet.promos.url" points the downloads at another promo server.
    private val baseUrl: String
        get() = System.getProperty("trumpet.promos.url") ?: "https://cdn.promos.example"

    private val supportedLanguages = listOf(
        "en", "ar", "zh", "zh-TW", "cs", "da", "nl", "fa",
        "fi", "fr", "de", "el", "he", "hi", "hu", "id", "it",
        "ja", "ko", "ms", "no", "pl", "pt", "ro", "ru", "sk",
        "es", "sv", "th", "tr", "uk", "vi"
    )
    /**
     * Tries the full tag first, then its first two characters, then falls back to "en". For
     * example, "zh-TW" stays "zh-TW", "pt-BR" becomes "pt" and "xx-YY" becomes "en".
     */
    private fun resolveLanguage(lang: String): String {
        val language = lang.slice(0..1)
        // supports "zh-TW" for example
        if (supportedLanguages.contains(lang)) {
            return lang
        }
        return if (supportedLanguages.contains(language)) {
            language
        } else {
            // use default "en" language
            "en"
        }
    }

    fun getConfigUrl(environment: Environment, language: String): String {
        val lang = resolveLanguage(language)
        return "$baseUrl/${environment.value}/$lang/config_v2.json"
    }

    /**
     * Returns null when the promo has no message URL. Needs an existing MM_Trumpet instance to
     * read the subscriber flag.
     */
    fun getMessageUrl(promo: Promo): String? {
        val url = promo.expanded.message.url ?: return null
        // replace swaps every occurrence of the file name. A URL without "body_rt.html" comes back
        // unchanged.
        if (MM_Trumpet.requireInstance().app.isSubscriber) {
            // subscribers get the body_rt_na.html variant of the template
            return url.replace("body_rt.html", "body_rt_na.html")
        } else {
            return url
        }
    }

    fun getInboxUrl(environment: Environment, language: String): String {
        val lang = resolveLanguage(language)
        return "$baseUrl/${environment.value}/$lang/inbox_v3.json"
    }

    fun getBannerUrl(environment: Environment): String {
        // Ignores the base address and language. Only TEST gets the test host; every other
        // environment gets the production page.
        if (environment == Environment.TEST) {
            return "https://test.promos.example/discover/banner.html"
        } else {
            return "https://www.promos.example/discover/banner.html"
        }
    }
}
