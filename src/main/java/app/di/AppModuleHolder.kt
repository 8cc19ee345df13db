package app.di

import android.os.Build
import app.coverage.map.CoverageMapViewModel
import meteor.test.and.grade.internet.connection.shared.ResourceProvider
import meteor.test.and.grade.internet.connection.speed.search.SdkSwitchManager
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
import app.filter.FilterStore
import meteor.test.and.grade.internet.connection.speed.features.tracking.EventTracker
import meteor.test.and.grade.internet.connection.speed.network.NetworkTypeResponseMapper
import meteor.test.and.grade.internet.connection.speed.utils.Utils
import app.permission.PermissionStore
import java.net.URLEncoder
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

object AppModuleHolder {
    val module: Module = module {
        // Single binding: one CoverageStorageImpl is shared by every consumer, including each new
        // FilterViewModel.
        single<CoverageStorage> { CoverageStorageImpl(androidContext()) }

        single {
            // Built once as a Single, so the version name, SDK version, encoded device model and
            // API level are read on first use and then reused.
            VersionProvider(
                Utils.getVersionNameFromManifest(androidContext()),
                get<SdkSwitchManager>().currentSdk().getVersion(),
                URLEncoder.encode(Build.MODEL, "UTF-8"),
                Build.VERSION.SDK_INT
            )
        }

        single {
            // Depends on the VersionProvider binding above and resolves it when first created.
            FirestoreApiHelper(get())
        }

        single {
            // Each layer resolves the one before it: helper, then repository, then use case, then
            // tile provider.
            NetworkCoverageRepository(get())
        }

        single { NetworkCoverageUseCase(get()) }

        single { CoverageTileProvider(get()) }

        // Two NetworkTypeMapper bindings share one type, so each is registered under its own
        // qualifier name. Lookups must pass the same name, as the view model does below.
        // Registered under the "selected-network-type-mapper" qualifier. A lookup without the
        // qualifier will not reach this binding.
        single<NetworkTypeMapper>(named("selected-network-type-mapper")) {
            SelectedNetworkTypeMapper()
        }
        // Second NetworkTypeMapper binding, kept apart from the selected mapper by the
        // "network-type-request-mapper" qualifier.
        single<NetworkTypeMapper>(named("network-type-request-mapper")) {
            NetworkTypeRequestMapper()
        }

        single<NetworkTypeProvider> {
            // Both arguments are resolved by type alone, so exactly one binding of each type must
            // exist in the graph.
            NetworkTypeProviderImpl(get(), get())
        }

        single { NetworkTypeResponseMapper(androidContext()) }

        single { ResourceProvider(androidContext()) }
        single { EventTracker() }
        single { PermissionStore(androidContext()) }
        single { FilterStore() }

        // The view model is a factory definition, created anew on each request
        // Pulls ten dependencies, including both qualified mappers, so every binding above must
        // be registered before the view model is requested.
        // Flags the definition so it is resolved as a view model
        viewModel {
            CoverageMapViewModel(
                get(),
                get(),
                get(),
                get(named("selected-network-type-mapper")),
                get(named("network-type-request-mapper")),
                get(),
                get(),
                get(),
                get(),
                get()
            )
        }
    }
}
