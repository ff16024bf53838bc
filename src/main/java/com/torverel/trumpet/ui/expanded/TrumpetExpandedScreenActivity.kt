package com.torverel.trumpet.ui.expanded

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Hosts the expanded screen of the promo named by a trumpet://expanded/<promo id> deeplink. Once
 * that fragment is destroyed, the activity finishes itself without a transition animation.
 */
internal class TrumpetExpandedScreenActivity : AppCompatActivity() {

  private val lifecycleCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {

    override fun onFragmentDestroyed(fm: FragmentManager, fragment: Fragment) {
      if (fragment is TrumpetExpandedScreen) {
        finish()
        overridePendingTransition(0, 0)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    supportFragmentManager.registerFragmentLifecycleCallbacks(lifecycleCallbacks, false)
    // The promo is downloaded when it is not in memory yet.
    val promoId = intent.data?.lastPathSegment ?: ""
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction()
        .add(TrumpetExpandedScreen.newInstanceForDownload(promoId), "trumpet_expanded")
        .commitNowAllowingStateLoss()
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    supportFragmentManager.unregisterFragmentLifecycleCallbacks(lifecycleCallbacks)
  }
}
