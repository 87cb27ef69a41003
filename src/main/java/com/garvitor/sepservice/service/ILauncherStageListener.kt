package com.garvitor.sepservice.service

/**
 * Handed to the app's connection by GameServiceManager.startService; onDestroy is called when
 * the game ends.
 */
interface ILauncherStageListener {
    fun onDestroy()
}
