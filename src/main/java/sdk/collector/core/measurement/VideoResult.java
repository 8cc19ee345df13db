/*
 * Turns one finished video test result into ContentValues. For each VideoKey it writes the value
 * of the matching getter under the key's constant name. The enum's declaration order sets the
 * write order, and its declared classes give each value's type.
 */
package sdk.collector.core.measurement;

import android.content.ContentValues;

import app.network.util.DataUtils;
import app.schedule.EventMonitor;
import app.sdk.data.common.api.field.FieldDescriptor;
import app.telephony.api.data.result.Result;
import sdk.measurement.core.data.job.result.VideoResults;

/** The stored values of one completed video test. */
public class VideoResult implements Result {
    /**
     * Only the reference is stored; values are read when toContentValues runs.
     */
    private final VideoResults.NewVideoResult result;

    public VideoResult(VideoResults.NewVideoResult result) {
        this.result = result;
    }

    @Override
    public EventMonitor.Event getExtraInfo() {
        return EventMonitor.Event.EMPTY;
    }

    @Override
    public ContentValues toContentValues(ContentValues values) {
        for (VideoKey key : VideoKey.values()) {
            Object value;
            switch (key) {
                case INITIALISATION_TIME: value = result.getInitialisationTime(); break;
                case BUFFERING_TIME: value = result.getBufferingTime(); break;
                case BUFFERING_COUNT: value = result.getBufferingCount(); break;
                case EVENTS: value = result.getEvents(); break;
                case PLATFORM: value = result.getPlatformName(); break;
                case HOST: value = result.getHost(); break;
                case IP: value = result.getIp(); break;
                // Reached by TEST_DURATION, the only constant without its own case; a constant
                // added later would also land here and be stored with the test duration.
                default: value = result.getTestDuration(); break;
            }
            DataUtils.addToContentValues(values, key.getName(), value);
        }
        return values;
    }

    public enum VideoKey implements FieldDescriptor {
        INITIALISATION_TIME(Long.class), BUFFERING_TIME(Long.class), BUFFERING_COUNT(Integer.class),
        EVENTS(String.class), PLATFORM(String.class), HOST(String.class), IP(String.class),
        TEST_DURATION(Long.class);

        private final Class type;

        VideoKey(Class type) {
            this.type = type;
        }

        @Override
        public String getName() {
            return name();
        }

        @Override
        public Class getType() {
            return type;
        }

        @Override
        public int getVersionAdded() {
            // All keys report the same version-added value.
            return 3000000;
        }
    }
}
