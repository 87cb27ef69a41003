package com.garvitor.sepservice.awake

/**
 * Adds no behavior of its own; onReceive is inherited.
 */
class AwakeReceiver2 : BaseProcessAwakeReceiver()
