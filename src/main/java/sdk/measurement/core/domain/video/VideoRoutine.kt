/*
 * Routine names are matched exactly and case-sensitively; any other string gives UNKNOWN.
 */
package sdk.measurement.core.domain.video

enum class VideoRoutine {
    TIMESTAMPED, PROGRESS_ONLY, UNKNOWN;

    companion object {
        fun fromString(s: String): VideoRoutine = values().firstOrNull { it.name == s } ?: UNKNOWN
    }
}
