/*
 * Policy hooks that decide when a game process is recycled, either by its use count or after a
 * reported exception, and when a new one is started.
 */
package com.garvitor.sepservice.service

interface GameProcessPoolStrategy {

    fun needRecycleProcess(gameId: String, currentUseTime: Int): Boolean

    fun needStartNewProcess(gameId: String): Boolean

    fun needRecycleWhenGetException(
        type: Int,
        location: String?,
        message: String?,
        content: String?
    ): Boolean

}
