package app.di.modules

object ImageLoaderDefinition : Function2<r.a.c.m.a, r.a.c.j.a, Any> {
    override fun invoke(scope: r.a.c.m.a, params: r.a.c.j.a): Any {
        // Built from the scope's context and registered in AppModule under m.b.a.c.h.j.
        return m.b.a.c.h.e.b(m.c.a.t.h.b(scope))
    }
}
