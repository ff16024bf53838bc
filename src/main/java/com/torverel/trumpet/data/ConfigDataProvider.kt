/*
 * Produces the effective GlobalConfig for the running app from a two-level map keyed first by
 * package name or "default", then by "android" or "default". loadConfig reuses the map cached in
 * ConfigsStorage or fetches it through TrumpetAPI, retrying in English when nothing comes back,
 * and writes the result back to the cache. It then merges three layers of that map field by field
 * over GlobalConfig.DEFAULT. refreshInterval reads the same cache with the same precedence for a
 * single field.
 */
package com.torverel.trumpet.data

import android.content.Context
import android.util.Log
import com.torverel.trumpet.MM_Trumpet
import com.torverel.trumpet.data.api.TrumpetAPI
import com.torverel.trumpet.model.App
import com.torverel.trumpet.model.CtaButtonConfig
import com.torverel.trumpet.model.Environment
import com.torverel.trumpet.model.ExpandedConfig
import com.torverel.trumpet.model.GlobalConfig

internal object ConfigDataProvider {

    /**
     * Returns the parsed map, or null when the call throws; on a non-success HTTP status it logs
     * the error and still returns whatever body() yields.
     */
    private fun fetchGlobalConfigs(
        context: Context,
        environment: Environment,
        lang: String,
    ): Map<String, Map<String, GlobalConfig>>? {
        val configsUrl = UrlsProvider.getConfigUrl(environment, lang)

        try {
            val response = TrumpetAPI.getInstance(context).globalConfigs(configsUrl).execute()

            if (!response.isSuccessful) {
                MM_Trumpet.getOrCreate(context).analyticsWrapper.logNetworkError(
                    url = configsUrl,
                    responseCode = response.code(),
                    errorMessage = response.message(),
                    headers = response.headers().toString(),
                )
            }
            // The fetch time is stamped for any response, including an error status, but not when
            // the call throws; needsRefresh measures its interval from here.
            ConfigsStorage.lastFetchTime = System.currentTimeMillis()
            return response.body()

        } catch (throwable: Throwable) {
            // Catching Throwable turns network, parsing and any other failure into a null result,
            // which loadConfig handles by retrying in English or falling back to module defaults.
            Log.e("ConfigDataProvider", "error loading global configs", throwable)
            MM_Trumpet.requireInstance().analyticsWrapper.logNetworkError(
                url = configsUrl,
                errorMessage = throwable.message ?: throwable.toString(),
            )

            return null
        }
    }

    /**
     * Each field resolves on its own to the first non-null value in the order appConfig,
     * appDefaultConfig, defaultAndroidConfig, defaultConfig. For example, if appConfig.title is
     * null and appDefaultConfig.title is "Sale", the result title is "Sale" whatever the lower
     * layers hold.
     */
    private fun mergeGlobalConfigs(
        appConfig: GlobalConfig?,
        appDefaultConfig: GlobalConfig?,
        defaultAndroidConfig: GlobalConfig?,
        defaultConfig: GlobalConfig,
    ): GlobalConfig {
        val refreshIntervalHours =
            appConfig?.refreshIntervalHours ?: appDefaultConfig?.refreshIntervalHours
            ?: defaultAndroidConfig?.refreshIntervalHours
            ?: defaultConfig.refreshIntervalHours

        val carouselTitle =
            appConfig?.carouselTitle ?: appDefaultConfig?.carouselTitle
            ?: defaultAndroidConfig?.carouselTitle ?: defaultConfig.carouselTitle

        val title =
            appConfig?.title ?: appDefaultConfig?.title ?: defaultAndroidConfig?.title
            ?: defaultConfig.title

        val subtitle =
            appConfig?.subtitle ?: appDefaultConfig?.subtitle ?: defaultAndroidConfig?.subtitle
            ?: defaultConfig.subtitle

        // Button and expanded settings merge per leaf, not as whole objects, so a layer may set
        // only ctaButton.text while textColor comes from a lower layer.
        val ctaButton = CtaButtonConfig(
            textColor = appConfig?.ctaButton?.textColor
                ?: appDefaultConfig?.ctaButton?.textColor
                ?: defaultAndroidConfig?.ctaButton?.textColor
                ?: defaultConfig.ctaButton.textColor,
            backgroundColor = appConfig?.ctaButton?.backgroundColor
                ?: appDefaultConfig?.ctaButton?.backgroundColor
                ?: defaultAndroidConfig?.ctaButton?.backgroundColor
                ?: defaultConfig.ctaButton.backgroundColor,
            text = appConfig?.ctaButton?.text ?: appDefaultConfig?.ctaButton?.text
            ?: defaultAndroidConfig?.ctaButton?.text ?: defaultConfig.ctaButton.text,
        )

        val expanded = ExpandedConfig(
            title = appConfig?.expanded?.title ?: appDefaultConfig?.expanded?.title
            ?: defaultAndroidConfig?.expanded?.title ?: defaultConfig.expanded.title,
            subtitle = appConfig?.expanded?.subtitle ?: appDefaultConfig?.expanded?.subtitle
            ?: defaultAndroidConfig?.expanded?.subtitle ?: defaultConfig.expanded.subtitle,
            message = appConfig?.expanded?.message ?: appDefaultConfig?.expanded?.message
            ?: defaultAndroidConfig?.expanded?.message ?: defaultConfig.expanded.message,
            ctaButton = CtaButtonConfig(
                textColor = appConfig?.expanded?.ctaButton?.textColor
                    ?: appDefaultConfig?.expanded?.ctaButton?.textColor
                    ?: defaultAndroidConfig?.expanded?.ctaButton?.textColor
                    ?: defaultConfig.expanded.ctaButton.textColor,
                backgroundColor = appConfig?.expanded?.ctaButton?.backgroundColor
                    ?: appDefaultConfig?.expanded?.ctaButton?.backgroundColor
                    ?: defaultAndroidConfig?.expanded?.ctaButton?.backgroundColor
                    ?: defaultConfig.expanded.ctaButton.backgroundColor,
                text = appConfig?.expanded?.ctaButton?.text
                    ?: appDefaultConfig?.expanded?.ctaButton?.text
                    ?: defaultAndroidConfig?.expanded?.ctaButton?.text
                    ?: defaultConfig.expanded.ctaButton.text,
            ),
        )

        return GlobalConfig(
            refreshIntervalHours = refreshIntervalHours,
            carouselTitle = carouselTitle,
            title = title,
            subtitle = subtitle,
            ctaButton = ctaButton,
            expanded = expanded,
        )
    }

    fun loadConfig(context: Context, app: App, environment: Environment): GlobalConfig {
        val configs = when {
            ConfigsStorage.needsRefresh() -> {
                fetchGlobalConfigs(context, environment, app.language)
            }
            else -> ConfigsStorage.configs
        }.let { configs ->
            if (configs == null && !app.language.startsWith("en")) {
                fetchGlobalConfigs(context, environment, "en")
            } else {
                configs
            }
        }

        // Null is stored too, which keeps needsRefresh true so the next call fetches again; a
        // fetched map, possibly the English one, is reused until a refresh is due.
        ConfigsStorage.configs = configs

        // The outer "default" entry applies to every package and ranks below both of the app's own
        // entries.
        val appConfig = configs?.get(app.packageName)?.get("android")
        val appDefaultConfig = configs?.get(app.packageName)?.get("default")
        val defaultAndroidConfig = configs?.get("default")?.get("android")

        val moduleConfig = GlobalConfig.DEFAULT

        return mergeGlobalConfigs(appConfig, appDefaultConfig, defaultAndroidConfig, moduleConfig)
    }

    /**
     * Applies loadConfig's precedence to this one field without fetching; with no cached map it
     * returns the module default without touching MM_Trumpet.
     */
    val refreshInterval: Int
        get() = when {
            ConfigsStorage.configs == null -> GlobalConfig.DEFAULT.refreshIntervalHours
            else -> {
                val app = MM_Trumpet.requireInstance().app
                ConfigsStorage.configs
                    ?.get(app.packageName)
                    ?.get("android")
                    ?.refreshIntervalHours
                    ?: ConfigsStorage.configs
                        ?.get(app.packageName)
                        ?.get("default")
                        ?.refreshIntervalHours
                    ?: ConfigsStorage.configs
                        ?.get("default")
                        ?.get("android")
                        ?.refreshIntervalHours
                    ?: GlobalConfig.DEFAULT.refreshIntervalHours
            }
        }
}
