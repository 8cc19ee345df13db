package app.measurement;

import app.telephony.measurement.MeasurementType;
import common.model.TestConfig;

/** An instruction carrying the test configuration a video measurement runs with. */
public class TypedInstruction extends Instruction {
    public final TestConfig testConfig;

    public TypedInstruction(MeasurementType type, boolean save, TestConfig testConfig) {
        // Carries no routine name; routineName stays null unless set later.
        super(null, type, save);
        this.testConfig = testConfig;
    }
}
