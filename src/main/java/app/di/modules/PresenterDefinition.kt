package app.di.modules

import meteor.test.and.grade.internet.connection.data.SessionStore
import meteor.test.and.grade.internet.connection.speed.core.session.repository.SessionRepositoryImpl

object PresenterDefinition : Function2<r.a.c.m.a, r.a.c.j.a, Any> {
    override fun invoke(scope: r.a.c.m.a, params: r.a.c.j.a): Any {
        // This is the only Factory registration in AppModule. The SessionStore passed in comes
        // from RepositoryDefinition.
        return SessionRepositoryImpl(
            m.b.a.c.h.b(m.c.a.t.h.c(scope)),
            scope.a(SessionStore::class, null, null) as SessionStore
        )
    }
}
