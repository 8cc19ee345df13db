package meteor.test.and.grade.internet.connection.speed

import android.content.Context
import core.util.AppContext

class Application : android.app.Application() {
    override fun onCreate() {
        AppContext.context = this
        super.onCreate()
    }

    companion object {
        @JvmStatic
        fun getAppContext(): Context = AppContext.context
    }
}
