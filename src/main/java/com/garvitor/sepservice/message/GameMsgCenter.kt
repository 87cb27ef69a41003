/*
 * Routes messages both ways. Handlers registered under a string id receive incoming messages,
 * while outgoing messages go through the one registered IGameMsgDispatcher. An unknown id or a
 * missing dispatcher makes a call do nothing, and sync calls then return null. Registering under
 * an existing id replaces the old handler.
 */
package com.garvitor.sepservice.message

import android.os.Message
import com.garvitor.gamebase.log.Log
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * 消息中转中心
 */
object GameMsgCenter {

    private const val TAG = "GameMsgCenter"

    /**
     * ConcurrentHashMap allows registration and lookup from different threads; handlers stay
     * strongly held until unRegisterMsgHandler.
     */
    private val msgHandlerMap = ConcurrentHashMap<String, IMsgHandler>()
    /**
     * Held weakly: once the dispatcher is garbage collected, sends do nothing until
     * regMsgDispatcher is called again.
     */
    private var iMsgDispatcher: WeakReference<IGameMsgDispatcher>? = null

    fun regMsgDispatcher(iMsgDispatcher: IGameMsgDispatcher) {
        this.iMsgDispatcher = WeakReference(iMsgDispatcher)
    }

    fun getMsgDispatcher(): IGameMsgDispatcher? {
        return iMsgDispatcher?.get()
    }

    private fun findHandler(handleId: String): IMsgHandler? {
        return msgHandlerMap[handleId]
    }

    fun registerMsgHandler(handleId: String, handler: IMsgHandler) {
        msgHandlerMap[handleId] = handler
    }

    fun unRegisterMsgHandler(handleId: String) {
        msgHandlerMap.remove(handleId)
    }

    fun handleSyncMsg(handleId: String, gameMsg: Message): Any? {
        val iMsgHandler: IMsgHandler? = findHandler(handleId = handleId)
        Log.d(
            TAG,
            "handle syncMsg:" + handleId + " and findHandler:" + iMsgHandler?.javaClass?.name
        )
        // Yields null both when no handler is registered and when the handler returns null, and
        // callers cannot tell these apart.
        return iMsgHandler?.handleSyncMsg(gameMsg)
    }

    fun handleMsg(handleId: String, gameMsg: Message) {
        val iMsgHandler: IMsgHandler? = findHandler(handleId = handleId)
        Log.d(TAG, "handle msg:" + handleId + " and findHandler:" + iMsgHandler?.javaClass?.name)
        iMsgHandler?.handleMsg(gameMsg)
    }

    fun sendGameMessageToApp(handleId: String, gameMsg: Message) {
        val msgDispatcher: IGameMsgDispatcher? = getMsgDispatcher()
        Log.d(
            TAG,
            "send msg:" + handleId + " and findDispatcher:" + msgDispatcher?.javaClass?.name
        )
        msgDispatcher?.sendGameMessage(handleId, gameMsg)
    }

    fun sendGameMessageToAppSync(handleId: String, gameMsg: Message): Any? {
        val msgDispatcher: IGameMsgDispatcher? = getMsgDispatcher()
        Log.d(
            TAG,
            "send msg:" + handleId + " and findDispatcher:" + msgDispatcher?.javaClass?.name
        )
        return msgDispatcher?.sendGameMessageSync(handleId, gameMsg)
    }


}
