package app.di.modules

import android.app.ActivityManager
import meteor.test.and.grade.internet.connection.data.IdRange
import meteor.test.and.grade.internet.connection.data.SessionStore
import meteor.test.and.grade.internet.connection.speed.search.SdkSwitchManager
import meteor.test.and.grade.internet.connection.speed.config.ConfigService
import meteor.test.and.grade.internet.connection.speed.features.common.location.LocationRepository
import meteor.test.and.grade.internet.connection.speed.sdk.SdkConfig
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings
import meteor.test.and.grade.internet.connection.speed.storage.preferences.PreferencesStore
import com.google.android.gms.location.SettingsClient
import com.squareup.moshi.Moshi
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Each entry pairs a type, an optional qualifier, a definition object and a kind, either Single or
 * Factory.
 */
object AppModule {
    val module: Module = module {
        single<IdRange>(definition = IdRangeDefinition)
        single<AppSettings>(definition = AppSettingsDefinition)
        // Repository is bound as the SessionStore, and it resolves the IdRange bound in the first
        // entry.
        single<SessionStore>(definition = RepositoryDefinition)
        // This is the only Factory entry. The rest use Single.
        factory<LocationRepository>(definition = LocationRepositoryDefinition)
        single<PreferencesStore>(definition = StorageDefinition)
        single<ConfigService>(definition = ConfigServiceDefinition)
        single<ActivityManager>(definition = ActivityManagerDefinition)
        // Both SdkConfig entries share one type and differ only by qualifier. The qualifier
        // strings must match those in SdkSwitchManagerDefinition.
        single<SdkConfig>(named("OLD_SDK"), definition = SdkConfigDefinitions.oldSdk)
        single<SdkConfig>(named("NEW_SDK"), definition = SdkConfigDefinitions.newSdk)
        // SdkSwitchManager resolves the ActivityManager, AppSettings, both qualified SdkConfig
        // entries and ConfigService, so all of them must stay registered.
        single<SdkSwitchManager>(definition = SdkSwitchManagerDefinition)
        // Moshi and the HTTP client are bound to different types, Moshi and OkHttpClient. Only an
        // OkHttpClient lookup gets the cached client with timeouts.
        single<Moshi>(definition = MoshiDefinition)
        single<OkHttpClient>(definition = CachedHttpClientDefinition)
        single<SettingsClient>(definition = SettingsClientDefinition)
    }
}
