package net.welvoza.actibook

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds config from the last source that parsed and yielded InAppUrls; later loads overwrite
 * earlier ones, so the freshest download wins.
 */
class AppConfig(private val context: Context) {
    private var inAppUrls: InAppUrls? = null
    /**
     * Download results are posted here so onLoad and the field write always run on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Location of the config file divided by the file's source, local asset file or remote content.
     *
     * @property assetFilePath asset file path of the local config file.
     * @property remoteUrl URL of the remote config file.
     */
    class Location(
        val assetFilePath: String,
        val remoteUrl: String,
    )

    /**
     * Load a config file both from local asset file and remote content.
     *
     * @param location Instance of [Location].
     */
    fun load(location: Location) {
        // Local asset runs first as a baseline, so the cached and downloaded remote config can
        // replace it.
        loadLocal(location.assetFilePath)
        loadRemote(location.remoteUrl)
    }

    fun inAppUrls(): List<String> {
        // Empty until some source yields InAppUrls, including while the download is still pending.
        return inAppUrls?.urls ?: listOf()
    }

    /**
     * Loads a config file from a local asset file.
     *
     * @param assetFilePath Location of the local instance of the config file.
     */
    private fun loadLocal(assetFilePath: String) {
        val content = context.assets.open(assetFilePath).use {
            it.readBytes().toString(Charsets.UTF_8)
        }

        // Malformed JSON leaves the current URLs untouched.
        val config = parse(content) ?: return

        onLoad(config)
    }

    /**
     * Loads a config file from a remote URL.
     * Note that the local cache is loaded first, then replaced with the latest response from the server.
     *
     * @param remoteUrl URL of the remote config file.
     */
    private fun loadRemote(remoteUrl: String) {
        loadCachedRemoteConfig(remoteUrl)
        downloadRemoteConfig(remoteUrl) { content ->
            val config = parse(content) ?: return@downloadRemoteConfig
            cacheRemoteConfig(remoteUrl, config)
            onLoad(config)
        }
    }

    /**
     * Downloads a config file from a remote URL and returns the response via callback.
     *
     * @param remoteUrl  URL of the remote config file.
     * @param onDownload Callback after the contents are downloaded.
     */
    private fun downloadRemoteConfig(
        remoteUrl: String,
        onDownload: (String) -> Unit,
    ) {
        // Network access runs off the main thread; load returns before the download finishes.
        thread(start = true) {
            val content = try {
                val conn = URL(remoteUrl).openConnection() as HttpURLConnection
                try {
                    conn.inputStream.use {
                        it.readBytes().toString(Charsets.UTF_8)
                    }
                } finally {
                    conn.disconnect()
                }
            } catch (e: IOException) {
                // On network failure the callback is never invoked, leaving the cached or local
                // config in place.
                return@thread
            }

            handler.post {
                onDownload(content)
            }
        }
    }

    /**
     * Loads a cache of the config file downloaded from the remote URL.
     *
     * @param remoteUrl URL of the remote config file.
     */
    private fun loadCachedRemoteConfig(remoteUrl: String) {
        // Cache is keyed by the remote URL, so each URL keeps its own copy.
        val content = prefs().getString(remoteUrl, null) ?: return
        val config = parse(content) ?: return
        onLoad(config)
    }

    /**
     * Caches the config file downloaded from a remote URL.
     *
     * @param remoteUrl URL of the remote config file.
     * @param config    Config.
     */
    private fun cacheRemoteConfig(remoteUrl: String, config: JSONObject) {
        val prefs = prefs()
        val editor = prefs.edit()
        editor.putString(remoteUrl, config.toString())
        // apply writes asynchronously; the cache may not be on disk if the process dies right
        // after.
        editor.apply()
    }

    private fun prefs(): SharedPreferences = context.getSharedPreferences("ehon", Context.MODE_PRIVATE)

    private fun parse(content: String): JSONObject? = try {
        JSONObject(content)
    } catch (e: JSONException) {
        null
    }

    private fun onLoad(json: JSONObject) {
        val inAppUrls = InAppUrls.fromJson(json) ?: return

        this.inAppUrls = inAppUrls
    }
}
