/*
 * Runs each command on the main looper by posting it to a lazily created handler; null commands
 * are dropped.
 */
package com.torverel.trumpet.util

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

internal class MainThreadExecutor : Executor {

  private val handler by lazy { Handler(Looper.getMainLooper()) }
  override fun execute(command: Runnable?) {
    handler.post(command ?: return)
  }
}
