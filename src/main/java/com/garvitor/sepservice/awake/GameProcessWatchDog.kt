/*
 * Runs a process-alive check over and over while started. Each check is posted to
 * GameBaseThreadHandler's queue, then 30 seconds later a one-shot main-thread idle handler posts
 * the next check, so checks wait while the main thread stays busy. onStop clears the flag and
 * drops the pending idle handler, which ends the loop.
 */
package com.garvitor.sepservice.awake

import com.garvitor.gamebase.GameBaseThreadHandler
import com.garvitor.gamebase.log.Log
import com.garvitor.sepservice.service.GameServiceManager

class GameProcessWatchDog {

    private companion object {
        const val WATCH_DOG_CHECK_INTERVAL = 30 * 1000L
    }

    @Volatile
    private var isStartWatchDogJob = false
    private var mIdelHandler: GameServiceIdleHandler? = null

    private fun postToIdelQueue() {
        // At most one idle handler is pending at a time, and none is registered after onStop.
        if (mIdelHandler != null || !isStartWatchDogJob) {
            return
        }
        // Clearing the field after the check lets the next cycle register a fresh handler.
        mIdelHandler = GameServiceIdleHandler(r = {
            doCheckProcessAlive()
            mIdelHandler = null
        })
    }

    @Synchronized
    private fun startWatchDog() {
        if (isStartWatchDogJob) {
            return
        }
        isStartWatchDogJob = true
        doCheckProcessAlive()
    }

    private fun doCheckProcessAlive() {
        GameBaseThreadHandler.postQueue {
            if (!isStartWatchDogJob) {
                return@postQueue
            }
            GameServiceManager.checkProcessAlive()
            GameBaseThreadHandler.postQueue({ postToIdelQueue() }, WATCH_DOG_CHECK_INTERVAL)
        }
    }

    fun onStart() {
        startWatchDog()
        Log.d("WatchDog", "onStart")
    }

    fun onStop() {
        mIdelHandler?.removeSelf()
        mIdelHandler = null
        isStartWatchDogJob = false
        Log.d("WatchDog", "onStop")
    }
}
