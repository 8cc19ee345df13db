package app.di.modules

import meteor.test.and.grade.internet.connection.speed.storage.preferences.PreferencesStore

object StorageDefinition : Function2<r.a.c.m.a, r.a.c.j.a, Any> {
    override fun invoke(scope: r.a.c.m.a, params: r.a.c.j.a): Any {
        // Needs only the context and depends on no other binding.
        return PreferencesStore(m.c.a.t.h.b(scope))
    }
}
