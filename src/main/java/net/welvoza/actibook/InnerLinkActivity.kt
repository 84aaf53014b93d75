/*
 * Shows the app's web pages in a WebView and sends links outside the app's URL set to other apps.
 * It also feeds Google Play purchase and billing state into the page by running JavaScript.
 * onCreate loads the config, wires the views and starts two collectors on the billing flows, which
 * run only while the activity is at least STARTED, then installs the WebView clients. Deep links
 * arrive in the Intent: onNewIntent stores it, and onResume loads its data and then clears it.
 * Fullscreen media goes into a separate container, and mCustomView records whether it is showing
 * for the back key and onStop.
 */
package net.welvoza.actibook

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.CustomViewCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase

import kotlinx.coroutines.launch

class InnerLinkActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "InnerLinkActivity"
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var mWebViewContainer: RelativeLayout
    private lateinit var mWebView: WebView
    /**
     * Non-null exactly while fullscreen media is attached to mFullscreenContainer; inCustomView
     * reads this.
     */
    private var mCustomView: View? = null
    private var mCustomViewCallback: CustomViewCallback? = null
    private lateinit var mFullscreenContainer: FrameLayout

    internal lateinit var billingClientLifecycle: BillingClientLifecycle
    /**
     * Its inAppUrls() adds URL prefixes that isInAppUrl accepts alongside R.string.app_url.
     */
    private lateinit var appConfig: AppConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // FLAG_SECURE keeps this window's content out of screenshots, screen recordings and
        // non-secure displays.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // Window features must be requested before setContentView, so this line has to stay above
        // it.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)


        setContentView(R.layout.inner_link)

        appConfig = AppConfig(this).also {
            it.load(
                AppConfig.Location(
                    assetFilePath = "json/appconfig.json",
                    remoteUrl = resources.getString(R.string.appconfig_url)
                )
            )
        }

        // Runs during onCreate because registerForActivityResult must be called before the
        // activity reaches STARTED.
        checkPostNotificationPermission()

        mFullscreenContainer = findViewById(R.id.fullscreenContainer)
        mWebViewContainer = findViewById(R.id.webviewContainer)

        mWebView = findViewById(R.id.webview)

        progressBar = findViewById(R.id.progressBar)

        // The BillingClientLifecycle is a singleton.
        billingClientLifecycle = BillingClientLifecycle.getInstance(applicationContext)
        lifecycle.addObserver(billingClientLifecycle)

        // Once the purchases flow changes, pass the purchases to the web page.
        // When the Activity is created and becomes active, begin collecting.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                billingClientLifecycle.subscriptionPurchases.collect { purchases ->
                    registerPurchases(purchases)
                }
            }
        }
        // BillingProcessingIndicatorの表示/非表示
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Only a Finished state with a non-OK response code changes anything, in
                // onBillingProcessingStateChanged.
                billingClientLifecycle.billingProcessingState.collect {
                    onBillingProcessingStateChanged(it)
                }
            }
        }

        // Page JavaScript reaches this object as window.Android; javaScriptEnabled is set a few
        // lines below.
        mWebView.addJavascriptInterface(WebAppInterface(this, mWebView), "Android")

        val ws = mWebView.settings
        ws.domStorageEnabled = true;
        ws.loadWithOverviewMode = true
        ws.useWideViewPort = true
        mWebView.isFocusable = true
        mWebView.isFocusableInTouchMode = true
        ws.javaScriptEnabled = true
        ws.builtInZoomControls = false
        val ua = ws.userAgentString
        // Extends the default agent, giving for example "<default agent> <app marker> 4.17.0",
        // with the version fixed in code.
        ws.userAgentString = "$ua ${ValueConstant.WELVOZA_APP_USER_AGENT} 4.17.0"
        ws.defaultTextEncodingName = "utf-8"

        mWebView.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                if (shouldIgnoreUrl(url)) {
                    return true
                } else {
                    if (!isInAppUrl(url)) {
                        // 外部リンクは外部アプリで開くようにする
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        try {
                            view.context.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            // No app opens this link: stay on the page.
                        }
                        // Returns true even when no app could open the link, so the WebView never
                        // navigates to an outside URL itself.
                        return true
                    } else {
                        if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            startActivity(intent)
                            return true
                        } else {
                            if (url.startsWith("blob:")) { // 通常通りに処理されるようにする
                                return false
                            }
                        }

                        // In-app URLs are loaded explicitly, and true tells the WebView not to
                        // load them a second time.
                        view.loadUrl(url)
                        return true
                    }
                }
            }

            private fun shouldIgnoreUrl(url: String): Boolean {
                return url.startsWith("repro://")
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                progressBar.visibility = View.VISIBLE
                // Resets to 0 for each new page; onProgressChanged then raises it and
                // onPageFinished hides it.
                progressBar.progress = 0
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progressBar.setVisibility(View.GONE);
                // Persists cookies to storage after every finished page, not only when the
                // activity pauses.
                syncCookies()
            }
        }
        mWebView.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)

                // プログレスバーの進捗率を更新
                progressBar.progress = newProgress
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                val handler = Handler(Looper.getMainLooper())
                // The fields are set only when this runnable runs 300 ms later, so in that gap
                // inCustomView is false and the back key goes to WebView history instead.
                handler.postDelayed({
                    mCustomView = view
                    mCustomViewCallback = callback
                    mFullscreenContainer.addView(mCustomView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                    mFullscreenContainer.visibility = View.VISIBLE
                    mWebViewContainer.visibility = View.GONE
                    setSystemBarsVisible(false)
                }, 300)
            }

            // Reverses onShowCustomView: it restores the page container, detaches the media view,
            // clears both fields and shows the system bars again.
            override fun onHideCustomView() {
                mWebViewContainer.visibility = View.VISIBLE
                mFullscreenContainer.visibility = View.GONE
                mFullscreenContainer.removeView(mCustomView)
                mCustomView = null
                mCustomViewCallback = null
                setSystemBarsVisible(true)
            }
        })
    }

    private fun setSystemBarsVisible(visible: Boolean) {
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // While the bars are hidden, a swipe brings them back temporarily.
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        if (visible) {
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        } else {
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // onResume follows onNewIntent, so replacing the stored intent lets onResume read the new
        // deep link.
        setIntent(intent)
    }

    private fun checkPostNotificationPermission() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        // 通知用のパーミッションのrequest
        val requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
                if (isGranted) {
                    Log.d(TAG, "permission[POST_NOTIFICATIONS] is granted.")
                } else {
                    Log.d(TAG, "permission[POST_NOTIFICATIONS] is not granted.")
                }
            }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) {
            Log.d(TAG, "permission[POST_NOTIFICATIONS] is already granted.")
        } else {
            // パーミッションが許可されていない場合はパーミッションをリクエストする
            requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

    }

    /**
     * Passes the purchase token and product ids of each purchase to the web page.
     *
     * @param purchaseList Purchases to pass on.
     */
    internal fun registerPurchases(purchaseList: List<Purchase>) {
        Log.i(TAG, "registerPurchases")
        // Each product of each purchase makes one JavaScript call; one purchase with two products
        // gives two calls with the same token.
        for (purchase in purchaseList) {
            val productToken = purchase.purchaseToken
            for (productId in purchase.products) {
                val cmd = "window.MOBILE_APP.receive_google_play_purchase_token_with_product_id(" +
                    "'" + productToken + "', " +
                    "'" + productId + "')"
                // A javascript: URL runs the script in the page that is currently loaded rather
                // than navigating away.
                mWebView.loadUrl("javascript:" + cmd)
            }
        }
    }

    internal fun onBillingProcessingStateChanged(state: BillingProcessingState) {
        when (state) {
            is BillingProcessingState.Finished -> {
                // A Finished state with an OK code, and every other state, causes no call into the
                // page.
                if (state.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                    // BillingProcessingがエラーで終了した場合はスピナーを非表示にする
                    mWebView.loadUrl("javascript:window.MOBILE_APP.hideSpinner()")
                }
            }
            else -> {}
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's back/forward history into the same Bundle the activity restores
        // from.
        mWebView.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        mWebView.restoreState(savedInstanceState)
    }

    override fun onPause() {
        super.onPause()

        syncCookies()
        // pauseTimers affects every WebView in the process; onResume calls resumeTimers.
        mWebView.pauseTimers()
        // When the activity is finishing, about:blank replaces the current page and an empty
        // FrameLayout takes the WebView out of the layout.
        if (isFinishing) {
            mWebView.loadUrl("about:blank")
            setContentView(FrameLayout(this))
        }
    }

    private fun inCustomView(): Boolean {
        return mCustomView != null
    }

    private fun hideCustomView() {
        // Only asks the WebView to end fullscreen; the fields and views are reset in
        // onHideCustomView.
        mCustomViewCallback?.onCustomViewHidden()
    }

    private fun syncCookies() {
        // CookieManager.flush exists from API 21; older devices use CookieSyncManager.sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush()
        } else {
            CookieSyncManager.getInstance().sync()
        }
    }

    override fun onResume() {
        super.onResume()

        // The data is cleared after loading, so a later onResume, for example after returning from
        // another app, does not load the same link again.
        intent?.let { intentData ->
            intentData.data?.let {
                showUrl(it)
                // 既に開いた状態でのdeeplinkに対応するため、
                //   既に開いた状態からのdeeplinkを開いた後にIntentを破棄する
                //   Intentからdataを除去する
                intent.data = null
            }
        }

        mWebView.resumeTimers()
    }

    /**
     * Only three schemes act; any other URI loads nothing. The https and ehonnaviehonapp paths
     * load only http(s) app URLs, while ehonactibook builds an app URL from the link's parts.
     */
    private fun showUrl(uri: Uri) {
        // Live Link from other application and deep links.
        if (uri.scheme == "https") {
            // AppLink(HTTPS)
            //   他アプリからHTTPS経由のLive Linksによる起動、ディープリンク経由のURI処理
            val url = uri.toString()
            if (isLoadableInAppUrl(url)) {
                mWebView.loadUrl(url)
            }
        } else if (uri.scheme == "ehonnaviehonapp") {
            // カスタムURLスキーム経由の起動
            val oldUrl = uri.getQueryParameter("deep_link_value")
            // deep_link_value must be present and pass isLoadableInAppUrl; otherwise nothing is
            // loaded.
            if (oldUrl != null && isLoadableInAppUrl(oldUrl)) {
                mWebView.loadUrl(oldUrl)
            }
        } else if (uri.scheme == "ehonactibook") {
            // Removes every slash from the path, so "/a/b" becomes "ab"; a null path gives the
            // text "null".
            val segment = uri.path?.replace("/", "")
            val ehonNo = uri.getQueryParameter("ehon_no")
            val serviceUserId = uri.getQueryParameter("service_user_id")
            val url = "${resources.getString(R.string.app_url)}/ehon_acti_books/launch_$segment/ehon_no/$ehonNo?service_user_id=$serviceUserId"
            mWebView.loadUrl(url)
        }
    }

    override fun onStop() {
        super.onStop()
        // Ends fullscreen whenever the activity stops.
        if (inCustomView()) {
            hideCustomView()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back first leaves fullscreen, then steps back through WebView history, and only after
        // that falls through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inCustomView()) {
                hideCustomView()
                return true
            }
            if (mWebView.canGoBack()) {
                mWebView.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    private fun isLoadableInAppUrl(url: String): Boolean {
        val scheme = Uri.parse(url).scheme?.lowercase()
        return (scheme == "https" || scheme == "http") && isInAppUrl(url)
    }

    private fun isInAppUrl(url: String): Boolean {
        val appUrl = resources.getString(R.string.app_url)
        // A blob: URL carries the origin of the page that made it.
        val target = url.removePrefix("blob:")
        if (isUnder(target, appUrl)) {
            return true;
        }
        // Accepts the URL if it lies under any configured prefix; with an empty list, only app_url
        // counts.
        return appConfig.inAppUrls().any { isUnder(target, it) }
    }

    /** Whether [url] is [base] or lies below it, at a "/", "?" or "#" or after a [base] that ends in "/". */
    private fun isUnder(url: String, base: String): Boolean =
        url.startsWith(base) && (base.endsWith("/") || url.length == base.length || url[base.length] in "/?#")
}
