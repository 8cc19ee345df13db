/*
 * Supplies a fixed IdRange(0, 1) as a single, which RepositoryDefinition passes into the
 * Repository.
 */
package app.di.modules

import meteor.test.and.grade.internet.connection.data.IdRange
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object IdRangeDefinition : Function2<Scope, DefinitionParameters, IdRange> {
    override fun invoke(scope: Scope, params: DefinitionParameters): IdRange {
        return IdRange(0, 1)
    }
}
