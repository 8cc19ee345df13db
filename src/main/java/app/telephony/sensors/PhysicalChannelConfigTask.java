package app.telephony.sensors;

import app.sdk.core.measurement.Instruction;
import app.sdk.core.measurement.Measurement;
import app.sdk.core.measurement.MeasurementType;
import app.sdk.core.measurement.contracts.Reflectable;
import app.sdk.data.common.api.results.model.Result;

/**
 * Placeholder measurement: perform does nothing and the result carries no data.
 */
public class PhysicalChannelConfigTask extends Measurement implements Reflectable {
	@Override
	public Result retrieveResult() {
		// Marked completed before returning, even though nothing was measured.
		markCompleted();
		return new PhysicalChannelConfigResult();
	}

	@Override
	public int getTimeRequired() {
		return 0;
	}

	@Override
	public MeasurementType getType() {
		return MeasurementType.TELEPHONY_PHYSICAL_CHANNEL_CONFIG;
	}

	@Override
	public void perform(Instruction instruction) {
	}
}
