package com.raltatia.sdk.data.repository

import android.os.SystemClock

/** The time source of the player events. */
class DateTimeRepository {
    /**
     * Monotonic since boot and counts deep sleep, so event times do not jump when the wall clock
     * is changed.
     */
    fun now(): Long = SystemClock.elapsedRealtime()
}
