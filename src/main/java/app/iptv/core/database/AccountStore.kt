package app.iptv.core.database

import android.content.Context
import com.zenvizo.xtreamproiptv.player.DemoApplication
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** The account that the login (outside this code) stored: who it is and how to reach the provider. */
object AccountStore {
    private val prefs get() = DemoApplication.getApp().getSharedPreferences("account", Context.MODE_PRIVATE)

    private fun stored(key: String) = object : ReadWriteProperty<Any?, String?> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): String? = prefs.getString(key, null)
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String?) =
            prefs.edit().putString(key, value).apply()
    }

    var name by stored("name")
    var username by stored("username")
    var password by stored("password")

    /** The provider's address, e.g. http://127.0.0.1:8080 */
    var serverUrl by stored("server_url")

    /** The account's expiry in seconds since 1970, as the provider gives it. */
    var expiry by stored("expiry")

    fun clear() = prefs.edit().clear().apply()
}
