package sdk.measurement.core.common

/** This app has no remote test runner: tests always run on the local player. */
class RemoteRunnerRepository {
    /**
     * Callers must treat null as "run on the local player".
     */
    fun runner(): RemoteTestRunner? = null
}
