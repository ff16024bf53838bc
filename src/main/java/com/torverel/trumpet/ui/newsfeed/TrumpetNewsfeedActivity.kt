/*
 * Shows the news feed in an otherwise empty activity. onCreate registers a fragment lifecycle
 * listener and adds the screen once, and that listener closes the activity.
 */
package com.torverel.trumpet.ui.newsfeed

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Hosts the news feed screen as a dialog fragment. Once that fragment is destroyed,
 * the activity finishes itself without a transition animation.
 */
internal class TrumpetNewsfeedActivity : AppCompatActivity() {

  /**
   * Reacts only to TrumpetNewsfeedScreen instances; destroying any other fragment in this manager
   * leaves the activity open.
   */
  private val lifecycleCallbacks = object : FragmentManager.FragmentLifecycleCallbacks() {

    override fun onFragmentDestroyed(fm: FragmentManager, fragment: Fragment) {
      if (fragment is TrumpetNewsfeedScreen) {
        finish()
        overridePendingTransition(0, 0)
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    supportFragmentManager.registerFragmentLifecycleCallbacks(lifecycleCallbacks, false)
    // On recreation the fragment manager restores the screen itself, so adding it again would
    // create a second copy.
    if (savedInstanceState == null) {
      supportFragmentManager.beginTransaction()
        .add(TrumpetNewsfeedScreen.newInstance(), "trumpet_newsfeed")
        .commitNowAllowingStateLoss()
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    supportFragmentManager.unregisterFragmentLifecycleCallbacks(lifecycleCallbacks)
  }
}
