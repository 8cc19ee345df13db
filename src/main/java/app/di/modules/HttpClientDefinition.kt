package app.di.modules

import m.d.a.u

object HttpClientDefinition : Function2<r.a.c.m.a, r.a.c.j.a, Any> {
    override fun invoke(scope: r.a.c.m.a, params: r.a.c.j.a): Any {
        // Nothing is configured before construction, unlike the p.u client.
        return u(u.a())
    }
}
