package app.di.modules

import android.app.ActivityManager

object ActivityManagerDefinition : Function2<r.a.c.m.a, r.a.c.j.a, Any> {
    override fun invoke(scope: r.a.c.m.a, params: r.a.c.j.a): Any {
        // "activity" is the value of Context.ACTIVITY_SERVICE. Any other name makes this cast
        // fail.
        return m.c.a.t.h.c(scope).getSystemService("activity") as ActivityManager
    }
}
