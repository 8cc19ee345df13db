package sdk.measurement.core.domain.job

/**
 * Two runs started in the same millisecond get the same task id.
 */
class JobIdFactory {
    /** The start time names the run. */
    fun taskId(startTime: Long): Long = startTime
}
