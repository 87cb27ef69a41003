// Stand-in for the maker's base library com.garvitor.gamebase, which no registry serves:
// only the members that sepservice calls. Tasks run in order on one background thread.
package com.garvitor.gamebase

import android.os.Handler
import android.os.HandlerThread

object GameBaseThreadHandler {

    private val handler by lazy {
        Handler(HandlerThread("GameBaseThread").apply { start() }.looper)
    }

    fun postQueue(r: Runnable) {
        handler.post(r)
    }

    fun postQueue(r: Runnable, delayMillis: Long) {
        handler.postDelayed(r, delayMillis)
    }
}
