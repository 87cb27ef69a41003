/*
 * Looked up by id in GameMsgCenter to handle incoming messages.
 */
package com.garvitor.sepservice.message

import android.os.Message

/**
 * 消息的处理句柄
 */
interface IMsgHandler {
    fun handleMsg(gameMsg: Message)
    fun handleSyncMsg(gameMsg: Message): Any?
}
