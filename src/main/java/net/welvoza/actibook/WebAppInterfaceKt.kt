@file:JvmName("WebAppInterfaceKt")

package net.welvoza.actibook

import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts [JSONObject] to [Map] recursively (it assumes key of JSONObject is always string)
 */
fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith {
    when (val value = get(it)) {
        is JSONArray  -> {
            val map: Map<String, Any?> = (0 until value.length()).associate { Pair(it.toString(), value.get(it)) }
            JSONObject(map).toMap().values.toList()
        }
        is JSONObject -> value.toMap()
        JSONObject.NULL       -> null
        else                  -> value
    }
}
