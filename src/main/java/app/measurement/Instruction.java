/*
 * Describes one run of a measurement for a routine: the routine name, the measurement object that
 * the type supplies, and whether results are stored. `InstructionRunner` reads these fields to
 * perform and store the run.
 */
package app.measurement;

import app.telephony.measurement.Measurement;
import app.telephony.measurement.MeasurementType;

/**
 * One run of a measurement for a routine.
 */
public class Instruction {
    public String routineName;
    public Measurement measurement;
    public long lastRunOffset;
    public boolean storeResults;
    private final MeasurementType type;

    public Instruction(String routineName, MeasurementType type, boolean save) {
        this.routineName = routineName;
        this.type = type;
        // A null type leaves `measurement` null, so such an instruction cannot be run.
        this.measurement = type == null ? null : type.getMeasurement();
        this.storeResults = save;
    }

    @Override
    public String toString() {
        // Shows only the routine and the type; the storage flag and measurement are left out.
        return "Instruction{routine=" + routineName + ", type=" + type + "}";
    }
}
