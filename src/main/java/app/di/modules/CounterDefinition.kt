package app.di.modules

import meteor.test.and.grade.internet.connection.data.IdRange

object CounterDefinition : Function2<r.a.c.m.a, r.a.c.j.a, Any> {
    override fun invoke(scope: r.a.c.m.a, params: r.a.c.j.a): Any {
        // The bounds are fixed at 0 and 1, and RepositoryDefinition resolves this instance.
        return IdRange(0, 1)
    }
}
