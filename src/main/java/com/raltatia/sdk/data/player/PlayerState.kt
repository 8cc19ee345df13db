/*
 * Playback states of a video player, ordered IDLE through UNKNOWN.
 */
package com.raltatia.sdk.data.player

enum class PlayerState { IDLE, BUFFERING, READY, ENDED, UNKNOWN }
