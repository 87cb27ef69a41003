/*
 * Exposes a platform ServiceConnection together with an optional game id and subprocess stats,
 * plus a setter for a launcher stage listener.
 */
package com.garvitor.sepservice.service

import android.content.ServiceConnection
import androidx.annotation.Keep
import com.garvitor.sepservice.stat.SubprocessStat

@Keep
interface IGameServiceConnection {

    val gameId: String?

    fun getRealConnection(): ServiceConnection

    val subProcessStat: SubprocessStat?

    fun setLauncherStageListener(listener: ILauncherStageListener)
}
