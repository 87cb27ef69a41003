/*
 * Closed set of three singleton states, Pending, Running and Failure, each overriding toString to
 * return its own name.
 */
package com.garvitor.sepservice.service

sealed class GameServiceStatus {

    object Pending : GameServiceStatus(){
        override fun toString(): String {
            return "Pending"
        }
    }

    object Running : GameServiceStatus(){
        override fun toString(): String {
            return "Running"
        }
    }

    object Failure : GameServiceStatus(){
        override fun toString(): String {
            return "Failure"
        }
    }
}
