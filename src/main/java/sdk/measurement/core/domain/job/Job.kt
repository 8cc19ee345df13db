/*
 * Base for a measurement job. runTest stores the run's start time, name and data endpoint, takes
 * the task id from JobIdFactory and clears finished. In this base class, abort, interruptTest and
 * finish only set finished; subclasses may override the open ones.
 */
package sdk.measurement.core.domain.job

abstract class Job(private val jobIdFactory: JobIdFactory) {
    abstract val jobType: String
    var jobListener: JobListener? = null
    /**
     * Reading it through config() before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    lateinit var jobConfig: JobConfig
    var taskId: Long = 0
        private set
    var dataEndpoint: String = ""
        private set
    var finished = false
        private set
    open val isRemote: Boolean = false
    private var taskName = ""
    private var startTime = 0L

    fun config(): JobConfig = jobConfig

    open fun runTest(startTime: Long, taskName: String, dataEndpoint: String, postMeasurementDelay: Boolean) {
        taskId = jobIdFactory.taskId(startTime)
        this.taskName = taskName
        this.dataEndpoint = dataEndpoint
        this.startTime = startTime
        finished = false
    }

    open fun abort(startTime: Long, taskName: String) {
        finished = true
    }

    open fun interruptTest(startTime: Long, taskName: String) {
        finished = true
    }

    fun finish(startTime: Long, taskName: String) {
        finished = true
    }

    fun timestamp(): Long = startTime

    /**
     * Example: jobType video with task name daily gives video-daily. Before runTest the name part
     * is empty, giving video-.
     */
    fun jobName(): String = "$jobType-$taskName"
}
