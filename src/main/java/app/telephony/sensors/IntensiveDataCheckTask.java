/*
 * Keeps one lazily created IntensiveDataState per task and returns it as the measurement result.
 * perform only makes sure the state exists, and both perform and getState are synchronized on the
 * task.
 */
package app.telephony.sensors;

import app.measurement.Instruction;
import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;
import app.telephony.measurement.traits.Reflectable;
import app.telephony.api.data.result.Result;

public class IntensiveDataCheckTask extends Measurement implements Reflectable {
	public IntensiveDataState state;

	@Override
	public MeasurementType getType() {
		return MeasurementType.CHECK_INTENSIVE_DATA_TRANSFER;
	}

	/**
	 * The first call creates the state, and later calls, including those made through
	 * retrieveResult, return that same instance.
	 */
	public final synchronized IntensiveDataState getState() {
		if (this.state == null) {
			this.state = new IntensiveDataState();
		}

		return this.state;
	}

	@Override
	public synchronized void perform(Instruction instruction) {
		this.state = this.getState();
	}

	@Override
	public Result retrieveResult() {
		onResultRequested();
		return this.getState();
	}

	@Override
	public int getTimeRequired() {
		return 0;
	}
}
