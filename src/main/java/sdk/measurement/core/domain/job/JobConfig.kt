/*
 * Wraps the test configuration a job is given through jobConfig.
 */
package sdk.measurement.core.domain.job

import common.model.TestConfig

data class JobConfig(val testConfig: TestConfig)
