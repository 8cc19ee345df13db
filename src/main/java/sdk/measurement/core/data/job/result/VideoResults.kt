/*
 * Result type a job passes to JobListener.onResult. Being sealed keeps the set of result kinds
 * fixed to this file. NewVideoResult, the only kind, is a flat, immutable record of one run: job
 * identity, timings, buffering, host and IP, plus further values kept under their own names.
 */
package sdk.measurement.core.data.job.result

sealed class VideoResults {
    data class NewVideoResult(
        val timestamp: Long, val taskId: Long, val jobName: String, val jobType: String, val dataEndpoint: String,
        val initialisationTime: Long, val bufferingTime: Long, val bufferingCount: Int,
        val p9: Long, val p10: Long, val p11: Long, val p12: Long, val events: String, val p14: String,
        val platformName: String, val p16: String, val p17: String, val p18: Long, val p19: Boolean, val p20: String,
        val p21: Boolean, val host: String, val ip: String, val testDuration: Long, val p25: Long, val p26: String,
        val p27: Int, val p28: Int, val p29: String, val p30: Int, val p31: Int, val p32: Double, val p33: Double,
        val p34: Double, val p35: Int, val p36: Int, val p37: Int, val p38: String, val p39: Int, val p40: Long
    ) : VideoResults()
}
