package com.raltatia.sdk.data.repository

import android.os.SystemClock

/** The time source of the player events. */
class AnalyticsRecorder {
    fun now(): Long = SystemClock.elapsedRealtime()
}
