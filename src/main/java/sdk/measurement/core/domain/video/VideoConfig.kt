/*
 * Video test settings: the candidate test items and one test length.
 */
package sdk.measurement.core.domain.video

data class VideoConfig(val tests: List<VideoConfigItem>, val testLength: Long)
