/*
 * Parses one test_configs entry into a type name and a VideoConfig of tests and length. Every
 * missing field is treated as empty or zero, so without video_config the tests are empty and the
 * length is 0.
 */
package common.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sdk.measurement.core.domain.video.VideoConfig;
import sdk.measurement.core.domain.video.VideoConfigItem;

/** One entry of the configuration's `test_configs`. */
public class TestConfig {
    public final String typeName;
    public final VideoConfig videoConfig;

    public TestConfig(JSONObject json) {
        typeName = json.optString("type_name", "");
        List<VideoConfigItem> tests = new ArrayList<>();
        JSONObject video = json.optJSONObject("video_config");
        long length = 0;
        if (video != null) {
            length = video.optLong("test_length");
            JSONArray items = video.optJSONArray("tests");
            // A missing tests array yields no tests, and items that are not objects are skipped.
            // {"name":"a","url":"u"} becomes a test with percentage 0.
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    tests.add(new VideoConfigItem(item.optString("name"), item.optString("url"), item.optInt("percentage")));
                }
            }
        }
        videoConfig = new VideoConfig(tests, length);
    }
}
