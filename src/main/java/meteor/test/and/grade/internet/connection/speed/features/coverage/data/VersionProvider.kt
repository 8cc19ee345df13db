/*
 * Carries a version name, SDK version, device model and API level together as one value.
 */
package meteor.test.and.grade.internet.connection.speed.features.coverage.data

data class VersionProvider(val versionName: String, val sdkVersion: String, val deviceModel: String, val apiLevel: Int)
