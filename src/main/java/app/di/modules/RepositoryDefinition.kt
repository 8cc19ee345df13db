package app.di.modules

import meteor.test.and.grade.internet.connection.data.IdRange
import meteor.test.and.grade.internet.connection.data.Repository

object RepositoryDefinition : Function2<r.a.c.m.a, r.a.c.j.a, Any> {
    override fun invoke(scope: r.a.c.m.a, params: r.a.c.j.a): Any {
        // Registered under SessionStore, so Repository must be one, or the cast in
        // PresenterDefinition throws.
        return Repository(
            m.c.a.t.h.c(scope),
            scope.a(IdRange::class, null, null) as IdRange
        )
    }
}
