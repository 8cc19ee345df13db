/*
 * Keeps one RemoteRunnerRepository, reached app-wide through the shared companion instance.
 */
package sdk.measurement.core.common

class ServiceLocator {
    private val remoteRunnerRepository = RemoteRunnerRepository()

    fun remoteRunnerRepository(): RemoteRunnerRepository = remoteRunnerRepository

    companion object {
        val instance = ServiceLocator()
    }
}
