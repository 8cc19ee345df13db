/*
 * Passes each player snapshot to whichever listener is set at the moment of the call. The volatile
 * field is read once per call, and with no listener the snapshot is dropped. newData carries
 * progress, while complete and interrupted carry the final snapshot.
 */
package sdk.measurement.core.domain.video

/** Passes the player's results on to the test that waits for them. */
class VideoTestResultProcessor {
    @Volatile var listener: VideoTestResultListener? = null

    fun complete(data: VideoTestData) {
        listener?.onTestComplete(data)
    }

    fun interrupted(data: VideoTestData) {
        listener?.onTestInterrupted(data)
    }

    fun newData(data: VideoTestData) {
        listener?.onNewResultData(data)
    }

    interface VideoTestResultListener {
        fun onTestInterrupted(videoTestData: VideoTestData)
        fun onTestComplete(videoTestData: VideoTestData)
        fun onNewResultData(videoTestData: VideoTestData)
    }
}
