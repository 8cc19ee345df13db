package sdk.measurement.core.domain.repository

/** Host and IP address of each video run, by task id. */
class SharedJobDataRepository {
    /**
     * Both maps are guarded by the instance lock. A later save for the same task id replaces the
     * earlier value.
     */
    private val hosts = HashMap<Long, String>()
    private val ips = HashMap<Long, String>()

    @Synchronized
    fun saveHost(taskId: Long, host: String) {
        hosts[taskId] = host
    }

    @Synchronized
    fun saveIp(taskId: Long, ip: String) {
        ips[taskId] = ip
    }
}
