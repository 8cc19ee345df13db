/*
 * Video test types; NEW_VIDEO is the only one.
 */
package app.video.test

enum class VideoTestType { NEW_VIDEO }
