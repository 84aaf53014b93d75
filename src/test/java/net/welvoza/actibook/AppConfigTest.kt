package net.welvoza.actibook

import android.content.Context

import com.sun.net.httpserver.HttpServer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AppConfigTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val served = CountDownLatch(1)
    private val url = "http://127.0.0.1:${server.address.port}/appconfig.json"
    private val asset = listOf("https://auth.example.com/")

    private fun serve(body: String) {
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
            served.countDown()
        }
        server.start()
    }

    private fun load() = AppConfig(app).also { it.load(AppConfig.Location("json/appconfig.json", url)) }

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun downloadReplacesTheAssetAndIsCached() {
        serve("""{"inAppUrls":[{"value":"https://new.example.com/"}]}""")
        val config = load()
        assertEquals(asset, config.inAppUrls())
        assertTrue(waitFor { config.inAppUrls() == listOf("https://new.example.com/") })
        server.stop(0)
        // The next start uses the cached copy while its download fails.
        assertEquals(listOf("https://new.example.com/"), load().inAppUrls())
    }

    @Test
    fun malformedDownloadLeavesTheList() {
        app.getSharedPreferences("ehon", Context.MODE_PRIVATE).edit().putString(url, "{not json").commit()
        serve("{not json")
        val config = load()
        assertTrue(served.await(5, TimeUnit.SECONDS))
        waitFor { false } // lets the download that was served arrive
        assertEquals(asset, config.inAppUrls())
    }
}
