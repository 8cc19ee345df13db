/*
 * Declares the controls of a data-collection component: enabling, starting, querying, disabling,
 * process ownership and version.
 */
package meteor.test.and.grade.internet.connection.speed.sdk

interface SdkConfig {
    fun enableDataCollection()
    fun initialise()
    fun isEnabled(): Boolean
    fun disable()
    fun ownsProcess(processName: String): Boolean
    fun getVersion(): String
}
