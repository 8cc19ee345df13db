/*
 * Callback a job reports to, with its type and either an error text or a result.
 */
package sdk.measurement.core.domain.job

import sdk.measurement.core.data.job.result.VideoResults

interface JobListener {
    fun onError(jobType: String, error: String)
    fun onResult(jobType: String, result: VideoResults)
}
