/*
 * Hands out two process-wide executors, a fixed pool of background threads and a main-thread
 * poster, each built lazily on first access and then reused.
 */
package com.torlerio.supersimpleshoppinglist.utils

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutors {
    private val threadPoolLazy = lazy { createThreadPool() }
    private val mainThreadExecutorLazy = lazy { createMainThreadExecutor() }

    /**
     * Threads are created as tasks arrive, up to 30, and further tasks wait in the pool's queue.
     */
    private fun createThreadPool(): ExecutorService = Executors.newFixedThreadPool(30)

    private fun createMainThreadExecutor() = MainThreadExecutor()

    val threadPool: Executor
        get() = threadPoolLazy.value

    val mainThreadExecutor: Executor
        get() = mainThreadExecutorLazy.value
}
