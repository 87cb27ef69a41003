/*
 * Tracks one game service process through the Pending, Running and Failure states, counts its
 * launches, and remembers which service class each factory type chose for it. A game may start
 * only from Pending. Ending a game returns the process to Pending unless it has failed. Failure is
 * permanent: nothing here ever leaves it. canStartNewGame asks GameServiceHelper whether the
 * process is still alive first, so a dead process is marked failed before it could be reused.
 */
package com.garvitor.sepservice.service

import android.content.Context
import java.util.concurrent.atomic.AtomicInteger

internal class GameProcessLifecycleWrapper(val processId: Int) {
    /**
     * Counts Pending-to-Running transitions. 0 means the process has never run a game, which
     * isFirstTime reports.
     */
    private val launchTime = AtomicInteger(0)
    var canReuse = true // 是否可复用

    private val serviceClazzMap: HashMap<String, Class<*>> = HashMap()

    @Volatile
    private var currentState: GameServiceStatus = GameServiceStatus.Pending

    fun newClazz(factory: GameServiceClazzFactory, clazz: Class<*>) {
        // Keyed by factoryType(), so a later class for the same type replaces the earlier one.
        serviceClazzMap[factory.factoryType()] = clazz
    }

    fun getServiceClazz(factory: GameServiceClazzFactory): Class<*>? {
        return serviceClazzMap[factory.factoryType()]
    }

    fun switchToRunning() {
        if (currentState == GameServiceStatus.Pending) {
            launchTime.getAndIncrement()
            currentState = GameServiceStatus.Running
        } else {
            throw RuntimeException("setGameRunning error")
        }
    }

    fun onGameDestroyed() {
        // A failed process stays failed and is not put back into the pool.
        if (currentState != GameServiceStatus.Failure) {
            currentState = GameServiceStatus.Pending
        }
    }

    fun onGameFailure() {
        currentState = GameServiceStatus.Failure
    }

    fun isInFailure(): Boolean {
        return currentState == GameServiceStatus.Failure
    }

    /**
     * This check can change state: a dead process becomes Failure for good. It returns true only
     * when the process is alive and Pending.
     */
    fun canStartNewGame(context: Context): Boolean {
        if (!checkServiceAlive(context)) {
            onGameFailure()
        }
        return isInPending()
    }

    fun checkServiceAlive(context: Context): Boolean {
        return GameServiceHelper.isServiceAlive(context, processId)
    }

    fun isInPending(): Boolean {
        return currentState == GameServiceStatus.Pending
    }

    fun isRunning(): Boolean {
        return currentState == GameServiceStatus.Running
    }

    fun isFirstTime(): Boolean {
        return launchTime.get() == 0
    }

    val useTimes: Int get() = launchTime.get()
}
