/*
 * Holds a URL provider and a crash reporter, both exposed as public properties.
 */
package sdk.measurement.core.domain.video

import sdk.collector.core.endpoint.UrlProvider
import sdk.measurement.core.common.crash.CrashReporter

class VideoResourceFetcher(val urlProvider: UrlProvider, val crashReporter: CrashReporter)
