/*
 * Creates the PreferencesStore from the Koin Android context; AppModule registers it with single,
 * so every injection shares the store made on first request.
 */
package app.di.modules

import meteor.test.and.grade.internet.connection.speed.storage.preferences.PreferencesStore
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object StorageDefinition : Function2<Scope, DefinitionParameters, PreferencesStore> {
    override fun invoke(scope: Scope, params: DefinitionParameters): PreferencesStore {
        return PreferencesStore(scope.androidContext())
    }
}
