package app.di

import android.os.Build
import m.c.a.t.h
import meteor.test.and.grade.internet.connection.shared.ResourceProvider
import meteor.test.and.grade.internet.connection.speed.SdkManager
import meteor.test.and.grade.internet.connection.speed.features.common.location.LocationRepository
import meteor.test.and.grade.internet.connection.speed.features.common.mapper.NetworkTypeMapper
import meteor.test.and.grade.internet.connection.speed.features.coverage.data.FirestoreApiHelper
import meteor.test.and.grade.internet.connection.speed.features.coverage.data.NetworkCoverageUseCase
import meteor.test.and.grade.internet.connection.speed.features.coverage.data.NetworkTypeRequestMapper
import meteor.test.and.grade.internet.connection.speed.features.coverage.data.SelectedNetworkTypeMapper
import meteor.test.and.grade.internet.connection.speed.features.coverage.data.VersionProvider
import meteor.test.and.grade.internet.connection.speed.features.coverage.domain.CoverageStorage
import meteor.test.and.grade.internet.connection.speed.features.coverage.domain.CoverageStorageImpl
import meteor.test.and.grade.internet.connection.speed.features.coverage.domain.NetworkTypeProvider
import meteor.test.and.grade.internet.connection.speed.features.coverage.domain.NetworkTypeProviderImpl
import meteor.test.and.grade.internet.connection.speed.features.coverage.presentation.FilterViewModel
import meteor.test.and.grade.internet.connection.speed.features.tracking.EventTracker
import meteor.test.and.grade.internet.connection.speed.network.NetworkTypeResponseMapper
import meteor.test.and.grade.internet.connection.speed.utils.Utils
import p.u
import java.net.URLEncoder

object AppModuleHolder {
    val module: r.a.c.i.a = h.Q(false, false, {
        val singletonStorage = a(false, false)
        val aFactory = this.a
        // Single binding: one CoverageStorageImpl is shared by every consumer, including each new
        // FilterViewModel.
        var f: r.a.c.f.a<*> = r.a.c.f.a(aFactory, CoverageStorage::class, null, {
            CoverageStorageImpl(h.b(this))
        }, r.a.c.f.b.Single, emptyList(), singletonStorage)
        h.a(this.d, f)

        val versionProvider = a(false, false)
        val aFactory2 = this.a
        f = r.a.c.f.a(aFactory2, VersionProvider::class, null, {
            // Built once as a Single, so the version name, SDK version, encoded device model and
            // API level are read on first use and then reused.
            VersionProvider(
                Utils.getVersionNameFromManifest(h.b(this)),
                this.a<SdkManager>(SdkManager::class, null, null).getSdk().getVersion(),
                URLEncoder.encode(Build.MODEL, "UTF-8"),
                Build.VERSION.SDK_INT
            )
        }, r.a.c.f.b.Single, emptyList(), versionProvider)
        h.a(this.d, f)

        val firestoreApiHelper = a(false, false)
        val aFactory3 = this.a
        f = r.a.c.f.a(aFactory3, FirestoreApiHelper::class, null, {
            // Depends on the VersionProvider binding above and resolves it when first created.
            FirestoreApiHelper(this.a<VersionProvider>(VersionProvider::class, null, null))
        },
            r.a.c.f.b.Single, emptyList(), firestoreApiHelper)
        h.a(this.d, f)

        val networkCoverageRepository = a(false, false)
        val aFactory4 = this.a
        f = r.a.c.f.a(aFactory4, NetworkCoverageRepository::class, null, {
            // Each layer resolves the one before it: helper, then repository, then use case, then
            // tile provider.
            NetworkCoverageRepository(this.a<FirestoreApiHelper>(FirestoreApiHelper::class, null, null))
        },
            r.a.c.f.b.Single, emptyList(), networkCoverageRepository)
        h.a(this.d, f)

        val networkCoverageUseCase = a(false, false)
        val aFactory5 = this.a
        f = r.a.c.f.a(aFactory5, NetworkCoverageUseCase::class, null, {
            NetworkCoverageUseCase(this.a<NetworkCoverageRepository>(NetworkCoverageRepository::class, null, null))
        },
            r.a.c.f.b.Single, emptyList(), networkCoverageUseCase)
        h.a(this.d, f)

        val coverageTileProvider = a(false, false)
        val aFactory6 = this.a
        f = r.a.c.f.a(aFactory6, CoverageTileProvider::class, null, {
            CoverageTileProvider(this.a<NetworkCoverageUseCase>(NetworkCoverageUseCase::class, null, null))
        },
            r.a.c.f.b.Single, emptyList(), coverageTileProvider)
        h.a(this.d, f)

        // Two NetworkTypeMapper bindings share one type, so each is registered under its own
        // qualifier name. Lookups must pass the same name, as the view model does below.
        val networkTypeMapperSelected = h.R("selected-network-type-mapper")
        val networkCoverageViewMapper = a(false, false)
        val aFactory7 = this.a
        // Registered under the "selected-network-type-mapper" qualifier. A lookup without the
        // qualifier will not reach this binding.
        f = r.a.c.f.a(aFactory7, NetworkTypeMapper::class, networkTypeMapperSelected, {
            SelectedNetworkTypeMapper()
        },
            r.a.c.f.b.Single, emptyList(), networkCoverageViewMapper)
        h.a(this.d, f)
        val networkTypeMapperRequest = h.R("network-type-request-mapper")
        val requestCoverageViewMapper = a(false, false)
        val aFactory8 = this.a
        // Second NetworkTypeMapper binding, kept apart from the selected mapper by the
        // "network-type-request-mapper" qualifier.
        f = r.a.c.f.a(aFactory8, NetworkTypeMapper::class, networkTypeMapperRequest, {
            NetworkTypeRequestMapper()
        },
            r.a.c.f.b.Single, emptyList(), requestCoverageViewMapper)
        h.a(this.d, f)

        val networkTypeProvider = a(false, false)
        val aFactory9 = this.a
        f = r.a.c.f.a(aFactory9, NetworkTypeProvider::class, null, {
            // Both arguments are resolved by type alone, so exactly one binding of each type must
            // exist in the graph.
            NetworkTypeProviderImpl(this.a<u>(u::class, null, null), this.a<m.d.a.u>(m.d.a.u::class, null, null))
        },
            r.a.c.f.b.Single, emptyList(), networkTypeProvider)
        h.a(this.d, f)

        val networkTypeResponseMapper = a(false, false)
        val aFactory10 = this.a
        f = r.a.c.f.a(aFactory10, NetworkTypeResponseMapper::class, null, {
            NetworkTypeResponseMapper(h.b(this))
        }, r.a.c.f.b.Single, emptyList(), networkTypeResponseMapper)
        h.a(this.d, f)

        // The view model is a factory definition, created anew on each request
        val filterViewModel = a(false, false)
        val aFactory12 = this.a
        // Pulls eight dependencies, including both qualified mappers, so every binding above must
        // be registered before a FilterViewModel is requested.
        f = r.a.c.f.a(aFactory12, FilterViewModel::class, null, {
            FilterViewModel(
                this.a<ResourceProvider>(ResourceProvider::class, null, null),
                this.a<LocationRepository>(LocationRepository::class, null, null),
                this.a<CoverageStorage>(CoverageStorage::class, null, null),
                this.a<NetworkTypeMapper>(NetworkTypeMapper::class, h.R("selected-network-type-mapper"), null),
                this.a<NetworkTypeMapper>(NetworkTypeMapper::class, h.R("network-type-request-mapper"), null),
                this.a<NetworkTypeProvider>(NetworkTypeProvider::class, null, null),
                this.a<NetworkTypeResponseMapper>(NetworkTypeResponseMapper::class, null, null),
                this.a<EventTracker>(EventTracker::class, null, null)
            )
        },
            r.a.c.f.b.Factory, emptyList(), filterViewModel)
        h.a(this.d, f)
        // Flags the definition so it is resolved as a view model
        f.h.a_5["isViewModel"] = true
    })
}
