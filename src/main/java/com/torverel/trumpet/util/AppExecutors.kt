/*
 * Shares one fixed pool of 30 threads for background work and one executor that posts tasks to the
 * main thread.
 */
package com.torverel.trumpet.util

import java.util.concurrent.Executor
import java.util.concurrent.Executors

internal object AppExecutors {

  private val ioExecutor: Executor = Executors.newFixedThreadPool(30)
  private val mainExecutor: Executor = MainThreadExecutor()

  fun getIoExecutor(): Executor {
    return ioExecutor
  }

  fun getMainExecutor(): Executor {
    return mainExecutor
  }
}
