/*
 * Callback that receives a list of Result objects.
 */
package app.sdk.core.measurement.contracts;

import java.util.List;

import app.telephony.api.data.result.Result;

public interface ScanResultListener {
	void onResults(List<Result> results);
}
