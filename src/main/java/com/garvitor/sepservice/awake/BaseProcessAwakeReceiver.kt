package com.garvitor.sepservice.awake

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * 进程保活Receiver
 */
open class BaseProcessAwakeReceiver : BroadcastReceiver() {

    /**
     * Neither the context nor the intent is read; only delivery happens.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        // ignore
    }
}
