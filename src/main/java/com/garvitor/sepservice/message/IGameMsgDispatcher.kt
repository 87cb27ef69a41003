/*
 * Receives messages GameMsgCenter sends to the app, either one-way or with a returned result.
 */
package com.garvitor.sepservice.message

import android.os.Message

/**
 * @link IMsgHandler 负责消息处理
 */
interface IGameMsgDispatcher {

    fun sendGameMessage(handleId: String, gameMsg: Message)

    /**
     * 同步消息
     */
    fun sendGameMessageSync(handleId: String, gameMsg: Message): Any?
}
