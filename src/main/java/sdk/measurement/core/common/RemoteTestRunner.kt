/*
 * Contract for a runner that takes a result processor, starts a video test for a resource and can
 * interrupt it.
 */
package sdk.measurement.core.common

import sdk.measurement.core.domain.video.VideoResource
import sdk.measurement.core.domain.video.VideoTestResultProcessor

interface RemoteTestRunner {
    fun setResultProcessor(processor: VideoTestResultProcessor?)
    fun startVideoTest(resource: VideoResource)
    fun interruptVideoTest()
}
