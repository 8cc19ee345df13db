package app.config

import app.sdk.data.common.api.field.FieldDescriptor
import app.sdk.measurement.DatabaseManager
import app.telephony.util.PrefsProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import sdk.collector.core.endpoint.UrlProvider
import sdk.measurement.core.domain.video.VideoConfig
import sdk.measurement.core.domain.video.VideoConfigItem

@RunWith(RobolectricTestRunner::class)
class CoreConfigTest {
    enum class Key(private val t: Class<*>) : FieldDescriptor {
        NAME(String::class.java), COUNT(Integer::class.java);
        override fun getName() = name
        override fun getType() = t
        override fun getVersionAdded() = 3000000
    }

    @Test
    fun urlsFollowServerUrlSetting() {
        val prefs = PrefsProvider.Holder.INSTANCE
        prefs.preferences.edit().remove("server_url").commit()
        assertEquals("http://localhost:8080/config", UrlProvider.create(prefs).configUrl())
        prefs.preferences.edit().putString("server_url", "http://localhost:1234/api").commit()
        try {
            val urls = UrlProvider.create(prefs)
            assertEquals("http://localhost:1234/api/upload", urls.uploadUrl())
            assertEquals("localhost", urls.host())
            assertTrue(urls.getUrl(VideoConfigItem("a-timestamped", "", 100))
                .startsWith("http://localhost:1234/api/video/a-timestamped?ts="))
        } finally {
            prefs.preferences.edit().remove("server_url").commit()
        }
    }

    @Test
    fun applyReplacesConfigAndFallsBackToEmptyTestConfig() {
        val boot = AppBootstrap.getInstance()
        boot.apply(JSONObject("""{"settings": {"public_ip_allowed": true}, "selected_test_config": "k",
            "test_configs": {"k": {"type_name": "raltatia", "video_config": {"test_length": 5000,
            "tests": [{"name": "a-timestamped", "url": "u", "percentage": 100}]}}}}"""))
        try {
            assertTrue(boot.config.isPublicIpAllowed)
            val test = boot.getTestConfig(boot.selectedConfigKey)
            assertEquals("raltatia", test.typeName)
            assertEquals(VideoConfig(listOf(VideoConfigItem("a-timestamped", "u", 100)), 5000), test.videoConfig)
            val missing = boot.getTestConfig("other")
            assertEquals("", missing.typeName)
            assertTrue(missing.videoConfig.tests.isEmpty())
        } finally {
            boot.apply(JSONObject())
        }
    }

    @Test
    fun createsListedTables() {
        DatabaseManager.TABLES["core_test"] = Key.values()
        try {
            DatabaseManager.getInstance()
            DatabaseManager.database.rawQuery("select _id, NAME, COUNT from core_test", null).close()
        } finally {
            DatabaseManager.TABLES.remove("core_test")
        }
    }
}
