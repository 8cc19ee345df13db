/*
 * Snapshot of one playback: start-up and buffering ms, stall count, events, platform, host, IP and
 * elapsed ms.
 */
package sdk.measurement.core.domain.video

data class VideoTestData(
    val initialisationTime: Long,
    val bufferingTime: Long,
    val bufferingCount: Int,
    val events: String,
    val platform: Platform,
    val host: String,
    val ip: String,
    val testDuration: Long
)
