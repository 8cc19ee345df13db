package app.di.modules

import p.u
import java.io.File
import java.util.concurrent.TimeUnit

object CachedHttpClientDefinition : Function2<r.a.c.m.a, r.a.c.j.a, Any> {
    /**
     * Builds a p.u client with 30-second timeouts and a disk cache under the external cache
     * directory.
     */
    override fun invoke(scope: r.a.c.m.a, params: r.a.c.j.a): Any {
        val context = m.c.a.t.h.c(scope)
        val builder = u.b()
        builder.b(30L, TimeUnit.SECONDS)
        builder.a(30L, TimeUnit.SECONDS)
        // 10 MiB cache in the external cache directory
        builder.j = p.c(File(context.externalCacheDir, "meteor"), 10485760L)
        // setting a cache clears the internal one
        builder.k_2 = null
        return u(builder)
    }
}
