/*
 * Builds a URL list from the value string of each object in a JSON inAppUrls array.
 */
package net.welvoza.actibook

import com.bugsnag.android.Bugsnag

import org.json.JSONException
import org.json.JSONObject

class InAppUrls(val urls: List<String>) {
    companion object {
        fun fromJson(json: JSONObject): InAppUrls? {
            return try {
                val inAppUrlsArray = json.getJSONArray("inAppUrls")
                val urls: MutableList<String> = ArrayList()
                for (i in 0 until inAppUrlsArray.length()) {
                    val urlObj = inAppUrlsArray.getJSONObject(i)
                    urls.add(urlObj.getString("value"))
                }
                InAppUrls(urls)
            } catch (e: JSONException) {
                Bugsnag.notify(e)
                null
            }
        }
    }
}
