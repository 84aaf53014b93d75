/*
 * Wraps the Braze SDK so the user id and custom string attributes are sent only when they differ
 * from the last values sent. Those values are cached in a private SharedPreferences file named
 * after the package.
 */
package net.welvoza.actibook.libs

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.braze.Braze
import com.braze.BrazeUser
import org.json.JSONObject

class BrazeApi(
    private val context: Context,
) {
    private val braze: Braze = Braze.getInstance(context)
    private val brazeUser: BrazeUser? = braze.currentUser
    private val prefKey: String = context.packageName + ".braze_custom_attribute_preferences"

    fun changeUser(userId: String?) {
        val pref: SharedPreferences = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE)

        val current = pref.getString(BRAZE_USER_ID_KEY, null)

        // A null id matches an empty cache, so a first call with null is skipped.
        if (current == userId) {
            Log.d(TAG, "Skip user id: { value: ${userId} }")
            return
        }

        val editor = pref.edit()
        // Dropping cached attributes makes the next updateCustomAttributes call re-send them for
        // the new user.
        editor.clear()
        editor.putString(BRAZE_USER_ID_KEY, userId)
        editor.apply()

        braze.changeUser(userId)
        Log.d(TAG, "Update user id: { value: ${userId} }")
    }

    fun updateCustomAttributes(json: JSONObject) {
        if (brazeUser == null) {
            return
        }

        val pref: SharedPreferences = context.getSharedPreferences(prefKey, Context.MODE_PRIVATE)
        val editor = pref.edit()

        json.keys().forEach { key ->
            if (key == BRAZE_USER_ID_KEY) {
                Log.d(TAG, "Invalid key ${BRAZE_USER_ID_KEY} specified.")
                return@forEach
            }

            // Non-string values become text, for example 5 becomes "5".
            val value = json.optString(key)
            val current = pref.getString(key, null)

            if (current == value) {
                Log.d(TAG, "Skip user attribute: { key: ${key}, value: ${value} }")
                return@forEach
            }

            editor.putString(key, value)
            brazeUser.setCustomUserAttribute(key, value)
            Log.d(TAG, "Update user attribute: { key: ${key}, value: ${value} }")
        }

        // The cache is saved once, after all keys are handled.
        editor.apply()
    }

    companion object {
        val TAG: String = BrazeApi::class.simpleName!!

        const val BRAZE_USER_ID_KEY = "brazeUserId"
    }
}
