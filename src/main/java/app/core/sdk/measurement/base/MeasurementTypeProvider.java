package app.core.sdk.measurement.base;

import app.telephony.measurement.MeasurementType;

/**
 * What a routine measures.
 */
public interface MeasurementTypeProvider {
    /**
     * The one MeasurementType this routine produces.
     */
    MeasurementType getType();
}
