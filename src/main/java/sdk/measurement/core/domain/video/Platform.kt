/*
 * Names the playback platform recorded with each test's data.
 */
package sdk.measurement.core.domain.video

data class Platform(val platformName: String)
