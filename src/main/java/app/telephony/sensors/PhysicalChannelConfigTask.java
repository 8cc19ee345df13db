/*
 * A measurement that collects nothing: perform is empty, and retrieveResult signals the request
 * through onResultRequested and then returns a new, empty PhysicalChannelConfigResult on each
 * call.
 */
package app.telephony.sensors;

import app.measurement.Instruction;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import app.telephony.measurement.traits.Reflectable;
import app.telephony.api.data.result.Result;

public class PhysicalChannelConfigTask extends Measurement implements Reflectable {
	@Override
	public Result retrieveResult() {
		onResultRequested();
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
