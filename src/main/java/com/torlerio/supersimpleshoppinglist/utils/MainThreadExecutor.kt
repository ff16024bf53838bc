/*
 * Runs submitted tasks on the main thread by posting them to a Handler bound to the main Looper,
 * which is created on the first execute call; null tasks are dropped.
 */
package com.torlerio.supersimpleshoppinglist.utils

import android.os.Handler
import android.os.Looper

import java.util.concurrent.Executor

class MainThreadExecutor : Executor {
    private val handlerLazy = lazy { createMainHandler() }

    private val handler
        get() = handlerLazy.value

    private fun createMainHandler(): Handler {
        return Handler(Looper.getMainLooper())
    }

    override fun execute(command: Runnable?) {
        val mainHandler = handler
        if (command == null) return
        mainHandler.post(command)
    }
}
