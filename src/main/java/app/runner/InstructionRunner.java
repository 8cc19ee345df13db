/*
 * Drives one measurement synchronously, blocking the caller for at least the measurement's
 * required time. The event carried by the result goes to the event monitor. The result row goes
 * into the table named after the measurement type, and only when the instruction asks for storage.
 */
package app.runner;

import android.content.ContentValues;

import java.util.Locale;

import app.measurement.Instruction;
import app.schedule.EventMonitor;
import app.schedule.EventMonitor.Event;
import app.sdk.measurement.DatabaseManager;
import app.telephony.api.data.result.Result;
import app.telephony.measurement.Measurement;

/** Runs one instruction on the calling thread: perform, wait, collect, raise its event, store. */
public class InstructionRunner {
    private final Instruction instruction;

    public InstructionRunner(Instruction instruction) {
        this.instruction = instruction;
    }

    public void run() {
        Measurement m = instruction.measurement;
        long start = System.currentTimeMillis();
        m.perform(instruction);
        // The wait is the required time minus the time perform already took. For example, 5000 ms
        // required and 1200 ms spent gives a 3800 ms sleep; if perform took longer than required,
        // there is no sleep.
        long wait = m.getTimeRequired() - (System.currentTimeMillis() - start);
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // An interrupt cuts the wait short but restores the interrupt flag, and the result
                // is still collected.
                Thread.currentThread().interrupt();
            }
        }
        Result r = m.retrieveResult();
        if (r == null) {
            // A null result means no event is raised and nothing is stored.
            return;
        }
        Event event = r.getExtraInfo();
        // `EMPTY` is treated the same as no event, so it is never delivered.
        if (event != null && event != Event.EMPTY) {
            EventMonitor.deliver(event, null);
        }
        if (instruction.storeResults) {
            ContentValues cv = r.toContentValues(new ContentValues());
            if (cv != null && cv.size() > 0) {
                // `getInstance` is called before the static `database` field is read.
                DatabaseManager.getInstance();
                DatabaseManager.database.insert(m.getType().name().toLowerCase(Locale.US), null, cv);
            }
        }
    }
}
