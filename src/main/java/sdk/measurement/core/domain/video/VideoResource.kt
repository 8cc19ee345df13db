/*
 * What the player needs for one run: URL, test length in ms and routine.
 */
package sdk.measurement.core.domain.video

data class VideoResource(val url: String, val testLength: Long, val routine: VideoRoutine)
