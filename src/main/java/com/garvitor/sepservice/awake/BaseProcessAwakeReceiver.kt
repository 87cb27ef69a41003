package com.garvitor.sepservice.awake

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.garvitor.sepservice.service.GameServiceHelper

/**
 * 进程保活Receiver
 */
open class BaseProcessAwakeReceiver : BroadcastReceiver() {

    /**
     * Delivery wakes this process; with KEY_FORCE_STOP set, the process ends itself.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.getBooleanExtra(GameServiceHelper.KEY_FORCE_STOP, false) == true) {
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }
}
