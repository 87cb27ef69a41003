// Stand-in for the maker's base library com.garvitor.gamebase, which no registry serves:
// only the members that sepservice calls, handing on to android.util.Log.
package com.garvitor.gamebase.log

object Log {
    fun d(tag: String, msg: String) {
        android.util.Log.d(tag, msg)
    }

    fun i(tag: String, msg: String) {
        android.util.Log.i(tag, msg)
    }

    fun e(tag: String, msg: String) {
        android.util.Log.e(tag, msg)
    }

    fun e(tag: String, msg: String, throwable: Throwable) {
        android.util.Log.e(tag, msg, throwable)
    }
}
