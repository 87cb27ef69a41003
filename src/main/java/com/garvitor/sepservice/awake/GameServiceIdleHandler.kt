/*
 * Registers itself with the main thread's MessageQueue when constructed and runs the given
 * Runnable once, the next time that queue goes idle. The queue is looked up once and cached. On
 * API 23 and later it comes from Looper.queue, and on earlier versions from the looper's mQueue
 * field by reflection.
 */
package com.garvitor.sepservice.awake

import android.annotation.SuppressLint
import android.os.Build
import android.os.Looper
import android.os.MessageQueue
import com.garvitor.gamebase.log.Log
import com.garvitor.gamebase.utils.RefUtils

class GameServiceIdleHandler(private val r: Runnable) : MessageQueue.IdleHandler {

    private companion object {

        @SuppressLint("SoonBlockedPrivateApi", "PrivateApi")
        private var mainQueue: MessageQueue? = null

        private fun getMainMessageQueue(): MessageQueue? {
            return mainQueue ?: initMessageQueue().also {
                mainQueue = it
            }
        }

        @SuppressLint("SoonBlockedPrivateApi", "PrivateApi")
        private fun initMessageQueue(): MessageQueue? {
            val mainLooper = Looper.getMainLooper()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return mainLooper.queue
            }

            try {
                return RefUtils.getFieldValue(mainLooper,
                    "mQueue") as MessageQueue
            } catch (e: Throwable) {
                Log.e("GameServiceIdleHandler", "init", e)
            }

            // On null the handler is never registered and r never runs, and the next lookup tries
            // reflection again because null is not cached.
            return null
        }
    }

    init {
        getMainMessageQueue()?.addIdleHandler(this)
    }

    override fun queueIdle(): Boolean {
        Log.d("GameServiceIdleHandler", "run action")
        r.run()
        // Returning false makes the queue drop this handler after one run.
        return false
    }

    fun removeSelf() {
        getMainMessageQueue()?.removeIdleHandler(this)
    }
}
