/*
 * Saved state: UserPrefs keeps key-value pairs in a JSON file under the folder given to
 * SayKit.init; Gson reads numbers back as Double.
 */
package pellevan.saykit.skip

import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object UserPrefs {
    val values = mutableMapOf<String, Any?>()
    private var file: File? = null

    @Synchronized
    fun load(file: File) {
        this.file = file
        values.clear()
        if (file.exists()) values.putAll(JsonSerializer.fromJson<Map<String, Any?>>(file.readText(), Map::class.java))
    }

    @Synchronized
    fun getInt(key: String) = (values[key] as Number?)?.toInt() ?: 0

    fun putInt(key: String, value: Int) = put(key, value)

    fun putString(key: String, value: String) = put(key, value)

    @Synchronized
    private fun put(key: String, value: Any) {
        values[key] = value
        file?.writeText(JsonSerializer.toJson(values, Map::class.java))
    }
}

class IntPreferenceDelegate(private val prefs: UserPrefs, private val key: String) : ReadWriteProperty<Any?, Int> {
    override fun getValue(thisRef: Any?, property: KProperty<*>) = prefs.getInt(key)

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: Int) = prefs.putInt(key, value)
}

object JsonSerializer {
    private val gson = Gson()

    fun toJson(value: Any, type: Type): String = gson.toJson(value, type)

    /** Throws where Gson gives null, as for an empty string. */
    fun <T> fromJson(json: String, type: Type): T = gson.fromJson<T>(json, type) ?: throw JsonParseException("no value in '$json'")
}

data class SentEventsData(val sentEvents: MutableSet<String> = mutableSetOf())

class SentEventsType : TypeToken<SentEventsData>()

object PingEventParser {
    /** The numbers after the prefix, e.g. "ptime_5" with prefix "ptime_" gives 5. */
    fun parseSuffixes(events: List<String>, prefix: String) =
        events.filter { it.startsWith(prefix) }.mapNotNull { it.removePrefix(prefix).toIntOrNull() }
}
