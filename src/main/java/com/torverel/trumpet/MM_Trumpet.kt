/*
 * Manages in-app promos through one shared instance that the companion object creates and hands
 * out. init stores the app, analytics and ads setup, starts a background config load and registers
 * activity lifecycle callbacks. Those callbacks count started activities and call onAppStarted
 * when the app comes to the foreground, which reloads config and downloads promos. Loading runs on
 * the IO executor, and results reach registered listeners on the main executor through emitEvent.
 * getEnvironment decides which environment every load uses.
 */
package com.torverel.trumpet

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.annotation.MainThread
import androidx.fragment.app.FragmentActivity
import com.torverel.trumpet.ads.AdsProvider
import com.torverel.trumpet.analytics.AnalyticsProvider
import com.torverel.trumpet.analytics.AnalyticsWrapper
import com.torverel.trumpet.data.ConfigDataProvider
import com.torverel.trumpet.data.PromoUpdatesHelper
import com.torverel.trumpet.data.PromosDataProvider
import com.torverel.trumpet.data.PromosStorage
import com.torverel.trumpet.model.ActionType
import com.torverel.trumpet.model.App
import com.torverel.trumpet.model.Environment
import com.torverel.trumpet.model.GlobalConfig
import com.torverel.trumpet.model.Promo
import com.torverel.trumpet.ui.LayoutType
import com.torverel.trumpet.ui.cta.CtaUtils
import com.torverel.trumpet.ui.expanded.TrumpetExpandedScreen
import com.torverel.trumpet.ui.newsfeed.TrumpetNewsfeedScreen
import com.torverel.trumpet.util.AppExecutors
import com.torverel.trumpet.util.DebugUtils
import com.torverel.trumpet.util.Prefs
import java.util.Collections

class MM_Trumpet(private val context: Context) {

  /**
   * Number of activities started but not yet stopped; a change from 0 to 1 marks the app coming to
   * the foreground.
   */
  private var activityCount = 0
  /**
   * Taken from the last stopped activity; true means that stop came from a configuration change,
   * so the next start is not a new app open.
   */
  private var changingConfigurations = false
  /**
   * Synchronized so listeners can be added from any thread; emitEvent iterates over a copy.
   */
  private val listeners: MutableList<EventsListener> =
    Collections.synchronizedList(ArrayList<EventsListener>())

  /**
   * Must be set by init before promos, openPromo, setSubscriber or any load reads it, or Kotlin
   * throws UninitializedPropertyAccessException.
   */
  lateinit var app: App
  lateinit var analyticsWrapper: AnalyticsWrapper
  lateinit var adsProvider: AdsProvider
  private var environment = Environment.PRODUCTION
  private val lastPromoId: String? = null
  /**
   * Written on the IO thread by loadConfigAsync and read by getGlobalConfig; stays DEFAULT until
   * the first load finishes.
   */
  private var globalConfig = GlobalConfig.DEFAULT
  private val sessionId: String? = null

  /**
   * Every read calls PromosDataProvider again; nothing is cached here.
   */
  val promos: List<Promo>
    get() = PromosDataProvider.loadPromos(context, app, getEnvironment())

  /**
   * Opens the promo with the given id.
   * @param activity The current Activity
   * @param promoId Id of the promo that should be opened.
   * @param placement The placement the promo is opened from.
   */
  @Suppress("unused")
  fun openPromo(activity: FragmentActivity, promoId: String, placement: String) {
    var promo: Promo? = null
    var index = 0
    val storedPromos = PromosStorage.getPromos()
    for (loopPromo in storedPromos) {
      if (loopPromo.id == promoId) {
        promo = loopPromo
        // Position as a percentage of the stored list, truncated by integer division: the promo at
        // index 2 of 10 gives 2 * 100 / 10 = 20, later sent as scrollDepth.
        index = storedPromos.indexOf(loopPromo) * 100 / PromosStorage.getPromos().size
        break
      }
    }
    // An unknown id returns silently, with no screen and no analytics.
    if (promo == null) {
      return
    }
    // A non-null action other than OPEN_EXPANDED runs directly and is tracked; a null action or
    // OPEN_EXPANDED shows the expanded screen instead.
    if (promo.ctaButton?.androidAction.let { it != null && it.type != ActionType.OPEN_EXPANDED }) {
      promo.ctaButton?.androidAction?.let {
        CtaUtils.handleAction(activity, it)
        analyticsWrapper.trackThumbnailCtaGet(
          promo,
          LayoutType.CAROUSEL, placement
        )
        analyticsWrapper.trackCtaAll(promo, LayoutType.CAROUSEL, placement, scrollDepth = index)
      }
    } else {
      TrumpetExpandedScreen.show(activity, promo, LayoutType.CAROUSEL, placement)
    }
  }

  fun init(
    application: Application,
    app: App,
    analyticsProvider: AnalyticsProvider,
    adsProvider: AdsProvider,
    environment: Environment = Environment.PRODUCTION
  ) {
    this.app = app
    this.analyticsWrapper = AnalyticsWrapper(analyticsProvider, app)
    this.adsProvider = adsProvider
    this.environment = environment
    // Runs after app is assigned, because the background task reads app.
    loadConfigAsync(application)
    registerLifecycleCallbacks(application)
  }

  private fun registerLifecycleCallbacks(application: Application) {
    application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
      override fun onActivityCreated(activity: Activity, bundle: Bundle?) {}
      override fun onActivityStarted(activity: Activity) {
        // Pre-increment, so only the 0 to 1 step counts. After a rotation the stop leaves the
        // count at 0 with the flag true, so the next start makes it 1 without calling
        // onAppStarted.
        if (++activityCount == 1 && !changingConfigurations) {
          onAppStarted(activity)
        }
      }

      override fun onActivityResumed(activity: Activity) {}
      override fun onActivityPaused(activity: Activity) {}
      override fun onActivityStopped(activity: Activity) {
        // Recorded before the decrement so the following onActivityStarted sees it.
        changingConfigurations = activity.isChangingConfigurations
        activityCount--
      }

      override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
      override fun onActivityDestroyed(activity: Activity) {}
    })
  }

  /**
   * Notifies Trumpet that the app has been opened.
   *
   * Triggers an async lookup for the Global Config and promos.
   *
   * @param context The application context
   */
  fun onAppStarted(context: Context) {
    // Both loads are asynchronous, and nothing orders config before promos.
    loadConfigAsync(context)
    this.downloadPromos()
  }

  @Synchronized
  fun addListener(listener: EventsListener) {
    listeners.add(listener)
  }

  @Synchronized
  fun removeListener(listener: EventsListener) {
    listeners.remove(listener)
  }

  fun hasPromoUpdates(): Boolean {
    return PromoUpdatesHelper.hasPendingPromoUpdates(context)
  }

  fun getGlobalConfig(): GlobalConfig {
    return globalConfig
  }

  @Suppress("unused")
  fun showDebugTools(context: Context) {
    DebugUtils.show(context)
  }

  @Suppress("unused")
  fun getLastPromoId(): String? {
    return lastPromoId
  }

  fun getSessionId(): String? {
    return sessionId
  }

  /**
   * Opens Trumpet Newsfeed screen.
   *
   * @param activity The current activity.
   *
   * @param placement The placement the newsfeed is opened from.
   */
  @Suppress("SameParameterValue")
  fun openNewsfeed(activity: FragmentActivity, placement: String) {
    TrumpetNewsfeedScreen.show(activity, placement)
  }

  @Suppress("unused")
  fun setSubscriber(isSubscriber: Boolean) {
    // Compared before the copy so promos are downloaded again only when the flag really changes.
    val isChanged = app.isSubscriber != isSubscriber
    app = app.copy(isSubscriber = isSubscriber)
    if (isChanged) {
      downloadPromos()
    }
  }

  fun dismissNotificationBadge() {
    // The flag is cleared first, so onPromoUpdatesFound fires only if hasPendingPromoUpdates still
    // reports updates after the clear.
    PromoUpdatesHelper.clearPromoUpdateFlag(context)
    if (hasPromoUpdates()) {
      emitEvent { it.onPromoUpdatesFound() }
    } else {
      emitEvent { it.onPromoUpdatesNotFound() }
    }
  }

  fun downloadPromos() {
    AppExecutors.getIoExecutor()
      .execute {
        loadPromos()
        // Decides by what PromosStorage holds after loadPromos returns, not by a return value.
        if (!PromosStorage.getPromos().isEmpty()) {
          emitEvent { it.onPromosDownloaded() }
        } else {
          emitEvent { it.onNoPromos() }
        }
      }
  }

  private fun loadConfigAsync(context: Context) {
    AppExecutors.getIoExecutor()
      .execute { globalConfig = ConfigDataProvider.loadConfig(context, app, getEnvironment()) }
  }

  fun loadPromos() {
    // The returned list is discarded.
    PromosDataProvider.loadPromos(context, app, getEnvironment())
  }

  @Synchronized
  fun emitEvent(event: (EventsListener) -> Unit) {
    // Posting to the main executor matches the @MainThread contract. The snapshot is taken when
    // the task runs, so a listener can remove itself during a callback.
    AppExecutors.getMainExecutor()
      .execute {
        for (listener in synchronized(listeners) { listeners.toList() }) {
          event(listener)
        }
      }
  }

  // The environment enforced in preferences wins over the one passed to init()
  fun getEnvironment(): Environment {
    // Prefs are read on each call, so a changed enforced environment applies to the next load.
    return Prefs.getEnforcedEnvironment(context) ?: environment
  }

  /**
   * emitEvent delivers every callback on the main executor.
   */
  interface EventsListener {
    @MainThread
    fun onPromosDownloaded()
    @MainThread
    fun onNoPromos()
    @MainThread
    fun onPromoUpdatesFound()
    @MainThread
    fun onPromoUpdatesNotFound()
    @MainThread
    fun onPromoFeedRefreshed()
    @MainThread
    fun onConfigUpdated()
    @MainThread
    fun onNewsfeedOpened()
    @MainThread
    fun onPromoOpened()
    @MainThread
    fun onPromoDismissed()
    @MainThread
    fun onPromoClosed()
    @MainThread
    fun onPromoClicked()
  }

  companion object {
    private var instance: MM_Trumpet? = null

    @JvmStatic
    @Synchronized
    fun requireInstance(): MM_Trumpet {
      // Thrown when neither getOrCreate nor instantiate has run yet.
      if (instance == null) {
        throw RuntimeException("Trumpet was not instantiated. Instantiate the Trumpet singleton by calling " +
          "MM_Trumpet.instantiate(context: Context) prior to calling this function")
      }
      return instance!!
    }

    @JvmStatic
    @Synchronized
    fun getOrCreate(context: Context): MM_Trumpet {
      if (instance == null) {
        // Keeps the application context so the singleton never holds an Activity.
        instance = MM_Trumpet(context.applicationContext)
      }
      return instance!!
    }

    @JvmStatic
    @Synchronized
    fun instantiate(context: Context) {
      // Unlike getOrCreate, this always replaces any existing instance, dropping its listeners and
      // the state set by init.
      instance = MM_Trumpet(context.applicationContext)
    }
  }
}
