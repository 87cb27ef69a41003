/*
 * Gives the service class for a process id, and a type string used as its map key.
 */
package com.garvitor.sepservice.service

interface GameServiceClazzFactory {

    fun factoryType(): String

    fun getGameServiceClazz(processId: Int): Class<*>
}
