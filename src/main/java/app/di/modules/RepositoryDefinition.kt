/*
 * Builds the SessionStore single as a Repository from the application and the IdRange single.
 * Resolving it therefore resolves IdRange first, and the LocationRepository factory then reuses
 * this one instance.
 */
package app.di.modules

import meteor.test.and.grade.internet.connection.data.IdRange
import meteor.test.and.grade.internet.connection.data.Repository
import meteor.test.and.grade.internet.connection.data.SessionStore
import org.koin.android.ext.koin.androidApplication
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object RepositoryDefinition : Function2<Scope, DefinitionParameters, SessionStore> {
    override fun invoke(scope: Scope, params: DefinitionParameters): SessionStore {
        // Registered under SessionStore, the type LocationRepositoryDefinition looks it up by.
        return Repository(
            scope.androidApplication(),
            scope.get(IdRange::class, null, null)
        )
    }
}
