/*
 * One candidate video test: its name, URL and an integer percentage.
 */
package sdk.measurement.core.domain.video

data class VideoConfigItem(val name: String, val url: String, val percentage: Int)
