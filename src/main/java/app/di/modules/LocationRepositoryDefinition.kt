/*
 * Builds the LocationRepository as a SessionRepositoryImpl that pairs a fused location client over
 * the application with the SessionStore binding. AppModule registers it as a factory, so each
 * lookup gets a new instance and a new client, while the SessionStore is the shared single.
 */
package app.di.modules

import meteor.test.and.grade.internet.connection.data.SessionStore
import meteor.test.and.grade.internet.connection.speed.core.session.repository.SessionRepositoryImpl
import com.google.android.gms.location.FusedLocationProviderClient
import meteor.test.and.grade.internet.connection.speed.features.common.location.LocationRepository
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object LocationRepositoryDefinition : Function2<Scope, DefinitionParameters, LocationRepository> {
    override fun invoke(scope: Scope, params: DefinitionParameters): LocationRepository {
        // The SessionStore binding from RepositoryDefinition must be present, or this lookup
        // fails.
        return SessionRepositoryImpl(
            FusedLocationProviderClient(scope.androidApplication()),
            scope.get(SessionStore::class, null, null)
        )
    }
}
