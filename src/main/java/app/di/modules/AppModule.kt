package app.di.modules

import android.app.ActivityManager
import meteor.test.and.grade.internet.connection.data.IdRange
import meteor.test.and.grade.internet.connection.data.SessionStore
import meteor.test.and.grade.internet.connection.speed.search.SdkSwitchManager
import meteor.test.and.grade.internet.connection.speed.config.ConfigService
import meteor.test.and.grade.internet.connection.speed.core.session.repository.SessionRepository
import meteor.test.and.grade.internet.connection.speed.sdk.SdkConfig
import meteor.test.and.grade.internet.connection.speed.settings.AppSettings
import meteor.test.and.grade.internet.connection.speed.storage.preferences.PreferencesStore
import unnamed.SdkConfigDefinitions

/**
 * Each entry pairs a type, an optional qualifier, a definition object and a kind, either Single or
 * Factory.
 */
object AppModule {
    // the mask 3 leaves both option flags at their defaults
    val module: r.a.c.i.a = m.c.a.t.h.Q(false, false, { target: r.a.c.i.a ->
        m.c.a.t.h.a(
            target.d,
            r.a.c.f.a(target.a, IdRange::class, null, CounterDefinition, r.a.c.f.b.Single, emptyList(), target.a(false, false))
        )
        m.c.a.t.h.a(
            target.d,
            r.a.c.f.a(target.a, AppSettings::class, null, ConfigDefinition, r.a.c.f.b.Single, emptyList(), target.a(false, false))
        )
        // Repository is bound as the SessionStore, and it resolves the IdRange bound in the first
        // entry.
        m.c.a.t.h.a(
            target.d,
            r.a.c.f.a(target.a, SessionStore::class, null, RepositoryDefinition, r.a.c.f.b.Single, emptyList(), target.a(false, false))
        )
        // This is the only Factory entry. The rest use Single.
        m.c.a.t.h.a(
            target.d,
            r.a.c.f.a(target.a, SessionRepository::class, null, PresenterDefinition, r.a.c.f.b.Factory, emptyList(), target.a(false, false))
        )
        m.c.a.t.h.a(
            target.d,
            r.a.c.f.a(target.a, PreferencesStore::class, null, StorageDefinition, r.a.c.f.b.Single, emptyList(), target.a(false, false))
        )
        m.c.a.t.h.a(
            target.d,
            r.a.c.f.a(target.a, ConfigService::class, null, ProviderDefinition, r.a.c.f.b.Single, emptyList(), target.a(false, false))
        )
        m.c.a.t.h.a(
            target.d,
            r.a.c.f.a(target.a, ActivityManager::class, null, ActivityManagerDefinition, r.a.c.f.b.Single, emptyList(), target.a(false, false))
        )
        // Both SdkConfig entries share one type and differ only by qualifier. The qualifier
        // strings must match those in AppServiceDefinition.
        m.c.a.t.h.a(
            target.d,
            r.a.c.f.a(target.a, SdkConfig::class, r.a.c.k.b("OLD_SDK"), SdkConfigDefinitions.oldSdk, r.a.c.f.b.Single, emptyList(), target.a(false, false))
        )
        m.c.a.t.h.a(
            target.d,
            r.a.c.f.a(target.a, SdkConfig::class, r.a.c.k.b("NEW_SDK"), SdkConfigDefinitions.newSdk, r.a.c.f.b.Single, emptyList(), target.a(false, false))
        )
        // SdkSwitchManager resolves the ActivityManager, AppSettings, both qualified SdkConfig
        // entries and ConfigService, so all of them must stay registered.
        m.c.a.t.h.a(
            target.d,
            r.a.c.f.a(target.a, SdkSwitchManager::class, null, AppServiceDefinition, r.a.c.f.b.Single, emptyList(), target.a(false, false))
        )
        // The two HTTP clients are bound to different types, m.d.a.u and p.u. Only a p.u lookup
        // gets the cached client with timeouts.
        m.c.a.t.h.a(
            target.d,
            r.a.c.f.a(target.a, m.d.a.u::class, null, HttpClientDefinition, r.a.c.f.b.Single, emptyList(), target.a(false, false))
        )
        m.c.a.t.h.a(
            target.d,
            r.a.c.f.a(target.a, p.u::class, null, CachedHttpClientDefinition, r.a.c.f.b.Single, emptyList(), target.a(false, false))
        )
        m.c.a.t.h.a(
            target.d,
            r.a.c.f.a(target.a, m.b.a.c.h.j::class, null, ImageLoaderDefinition, r.a.c.f.b.Single, emptyList(), target.a(false, false))
        )
    }, 3)
}
