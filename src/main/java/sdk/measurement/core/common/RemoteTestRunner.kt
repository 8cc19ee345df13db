package sdk.measurement.core.common

import sdk.measurement.core.domain.video.VideoResource
import sdk.measurement.core.domain.video.VideoTestResultProcessor

interface RemoteTestRunner {
    fun setResultProcessor(p: VideoTestResultProcessor?)
    fun startVideoTest(r: VideoResource)
    fun interruptVideoTest()
}
