package com.garvitor.sepservice.awake

/**
 * Adds no behavior of its own; onReceive is inherited and empty.
 */
class AwakeReceiver1 : BaseProcessAwakeReceiver()
