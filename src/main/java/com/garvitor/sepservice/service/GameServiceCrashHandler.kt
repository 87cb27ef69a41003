/*
 * Holds a single settable provider of a crash-protection config string. @Keep stops code shrinking
 * from removing or renaming these members.
 */
package com.garvitor.sepservice.service

import androidx.annotation.Keep

@Keep
internal object GameServiceCrashHandler {

    @Keep
    interface IGameCrashProtectConfigProvider {
        fun getConfig(): String?
    }

    var crashProtectConfigProvider: IGameCrashProtectConfigProvider? = null

    fun setCrashProtectConfig(provider: IGameCrashProtectConfigProvider) {
        crashProtectConfigProvider = provider
    }

}
