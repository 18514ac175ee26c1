/*
 * Hosts one tapp page, carried as a Tab in the view's tag, in a WebView and bridges JavaScript
 * calls to native features. Every constructor runs init, which builds the ChaynsCallsImpl bridge
 * first, registers the factory call maps against it, installs the chrome and web clients and sets
 * up the user agent and WebSettings. loadUrl rewrites each address before loading it: it adds
 * placeholder parameters, stored tapp parameters, a PDF viewer wrapper, onactivate hooks and a
 * bearer header or POST token. The @Subscribe handlers get events only between onResume and
 * destroy, and they hand native results to callbacks kept in chaynsWebView, many of which are
 * removed after one delivery. Back navigation, reload and QR results try the registered page
 * callbacks first and fall back to plain WebView behaviour. LoadChecker is called back from page
 * JavaScript and counts failed load checks to decide between reloading the tapp and showing an
 * error.
 */
package com.Renrivo.android.slitte.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall
import com.Renrivo.android.chayns.calls.data.CallTypes
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.data.DavidServerResponse
import com.Renrivo.android.chayns.calls.data.TobitLoginResponse
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.BuildConfig
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnBluetoothEnabledCallback
import com.Renrivo.android.slitte.events.OnConfirmLoginEvent
import com.Renrivo.android.slitte.events.OnDavidServerChangedEvent
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent
import com.Renrivo.android.slitte.events.OnLoadFromCacheCompleteEvent
import com.Renrivo.android.slitte.events.OnLoggedInEvent
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent
import com.Renrivo.android.slitte.events.OnNFCEvent
import com.Renrivo.android.slitte.events.OnNetworkChangeEvent
import com.Renrivo.android.slitte.events.OnProCardEvent
import com.Renrivo.android.slitte.events.OnPushArrivedEvent
import com.Renrivo.android.slitte.events.OnRequestPermissionsChangedEvent
import com.Renrivo.android.slitte.manager.ActionBarManager
import com.Renrivo.android.slitte.manager.BluetoothManagerOld
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.util.ChaynsCallLogger
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.call.ChaynsARFactory
import com.Renrivo.android.slitte.web.call.ChaynsAudioFactory
import com.Renrivo.android.slitte.web.call.ChaynsBeaconFactory
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactory
import com.Renrivo.android.slitte.web.call.ChaynsBonPrinterFactory
import com.Renrivo.android.slitte.web.call.ChaynsCompassFactory
import com.Renrivo.android.slitte.web.call.ChaynsDataFactory
import com.Renrivo.android.slitte.web.call.ChaynsDeviceFactory
import com.Renrivo.android.slitte.web.call.ChaynsDialogFactory
import com.Renrivo.android.slitte.web.call.ChaynsGeoLocationFactory
import com.Renrivo.android.slitte.web.call.ChaynsLoginFactory
import com.Renrivo.android.slitte.web.call.ChaynsNFCFactory
import com.Renrivo.android.slitte.web.call.ChaynsNetworkFactory
import com.Renrivo.android.slitte.web.call.ChaynsOtaFactory
import com.Renrivo.android.slitte.web.call.ChaynsPaymentFactory
import com.Renrivo.android.slitte.web.call.ChaynsQRCodeFactory
import com.Renrivo.android.slitte.web.call.ChaynsTappFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.Renrivo.android.slitte.widgets.CounterFab
import com.squareup.otto.Subscribe
import com.tobit.javaLogger.Log
import com.tobit.labs.ride.ExternalRideManager
import com.tobit.loggerInterface.LogData
import com.tobit.loggerInterface.LogstashData

import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import kotlin.reflect.KFunction

import okhttp3.OkHttpClient

class ChaynsWebView : BaseChaynsWebView {

    /**
     * Holds the corrected URL of the last non-POST, non-javascript load. canGoBack and goBack
     * compare it with the current history entry so that back navigation stops at that page.
     */
    private var lastUrl = ""
    var isResumed: Boolean = false
    /**
     * Set through setForceReloadOnNextLoad and read only by reload. While true, reload skips the
     * ##refresh## gate, and reload sets it back to false before loading.
     */
    private var forceReload = false
    /**
     * A JavaScript expression taken from initURLTabBackEvent. While it is non-empty, canGoBack
     * always returns true and goBack evaluates it instead of moving through the history.
     */
    private var backJSMethodeName = ""
    /**
     * Created only when the tag is a Tab at init time, so a view without a tab never registers the
     * LoadChecker JavaScript interface.
     */
    private var loadChecker: LoadChecker? = null
    private var onScrollCallback: OnScrollWebViewCallback? = null
    /**
     * Runs each time the page progress reaches 100, which is how a pull-to-refresh spinner learns
     * that the reload has finished.
     */
    private var pullToRefreshCallback: ICallback? = null
    var isWebDialog: Boolean = false
        private set
    var isKioskMode: Boolean = false
    /**
     * Stays true until a loadUrl call gets past the forced-login token check. onLoggedInEvent uses
     * it to skip the token check for a tab that has not loaded yet and does not load on first
     * show.
     */
    var isFirstLoad = true
    var isFullHeight: Boolean = false
    var isRestoredState: Boolean = false
    var isClearHistory: Boolean = false
    /**
     * Once true, the delayed restart in onReceivedTitle and the delayed reload in onConsoleMessage
     * do not run again. Nothing in this class sets it back to false.
     */
    private var reloadForError: Boolean = false
    var hasInitiateFacebookConnect: Boolean = false
    /**
     * Read by setWebviewLoadedCallback. While it is true, a new callback is only stored and waits
     * for callWebviewLoadedCallback.
     */
    var isWebViewLoading: Boolean = true
    /**
     * True when the last non-javascript URL contained ##documentready##, in any letter case.
     */
    var isSendDocumentReady: Boolean = false
        private set
    /**
     * Version code of the package named by SlitteApp.defaultBrowser. It stays 0 when that lookup
     * fails, including when the name is null.
     */
    var webViewVersion: Int = 0
        private set
    var mailActionCallback: Callback<MutableMap<String, Any>>? = null
        private set

    /**
     * Built first in init, because every factory, callback lookup and event handler goes through
     * it. Any access before init throws UninitializedPropertyAccessException.
     */
    lateinit var chaynsWebView: IChaynsWebView
        private set
    /**
     * Cleared whenever a page load reports progress of 15 or less, so a callback registered by one
     * page does not carry over into the next one.
     */
    private var tappActionCallback: Callback<MutableMap<String, Any>>? = null
    private var webviewLoadedCallback: ((isSuccess: Boolean) -> Unit)? = null
    internal val httpClient: OkHttpClient by lazy {
        OkHttpClient()
    }

    // Forwards scanned codes to the chayns codes API
    private val qrCodeCallback = IValueCallback<Any> { value ->
        ChaynsCodesHelper.forwardChaynsCode(context, chaynsWebView, value)
    }

    /**
     * Assigned in init. canGoBack, goBack, onPause and stopHTML5Video read its custom view state.
     */
    private lateinit var webChromeClient: ChaynsWebChromeClient

    /**
     * Checks the same NFC_RFID callback as isNFCRfidCallbackOn, so the two always agree.
     */
    val isNFCEnabled: Boolean
        get() = chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID)

    /**
     * True while the page has an NFC_RECOGNITION callback, which onNFCCardRecognitionEvent feeds.
     */
    val isNFCRecognitionOn: Boolean
        get() = chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION)

    /**
     * NFC- SetOnNFCCard - Callback on
     *
     * @return State RFID Callback
     */
    val isNFCRfidCallbackOn: Boolean
        get() = chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID)

    /**
     * Every constructor calls init after super, so the WebSettings and clients are in place before
     * any load.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {

        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {

        init()
    }

    /**
     * isWebDialog is set before init so that the flag already holds when setDOMReady checks it
     * later.
     */
    constructor(context: Context, isWebDialog: Boolean) : super(context) {

        this.isWebDialog = isWebDialog

        init()
    }

    /**
     * Four-argument View constructor that also passes a default style resource.
     */
    constructor(context: Context,
                attrs: AttributeSet?,
                defStyleAttr: Int,
                defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {

        init()
    }

    /**
     * The only constructor that hands over a placeholder container, progress bar, FAB,
     * pull-to-refresh callback and call bridge. These go to init as arguments and are not read
     * from fields.
     */
    constructor(context: Context,
                rlTappPlaceholderContainer: View?,
                progressBar: ProgressBar?,
                fabButton: CounterFab?,
                _pulltoRefresh: ICallback?,
                tab: Tab?,
                callBridge: IChaynsWebView.CallBridge?) : super(context) {
        // The tab must be in the tag before init runs, because init casts the tag to Tab for
        // ChaynsCallsImpl and only creates a LoadChecker when the tag is a Tab.
        setTag(tab)
        pullToRefreshCallback = _pulltoRefresh
        init(rlTappPlaceholderContainer, progressBar, fabButton, callBridge)
    }

    /**
     * Every factory's initFactory returns a map from an Int call id to the function that handles
     * it. fold merges these maps with +, so if two factories use the same id, the factory later in
     * the list wins. For example, if {1 to a} is followed by {1 to b}, the result is {1 to b}.
     */
    private fun initGeneralFactories(): Map<Int, KFunction<*>> {
        return listOf(
                ChaynsARFactory(chaynsWebView),
                ChaynsCompassFactory(chaynsWebView),
                ChaynsAudioFactory(chaynsWebView),
                ChaynsBeaconFactory(),
                ChaynsBluetoothFactory(chaynsWebView),
                ChaynsDataFactory(chaynsWebView),
                ChaynsDeviceFactory(chaynsWebView),
                ChaynsLoginFactory(chaynsWebView),
                ChaynsNetworkFactory(chaynsWebView),
                ChaynsOtaFactory(chaynsWebView),
                ChaynsQRCodeFactory(chaynsWebView),
                ChaynsTappFactory(chaynsWebView),
                ChaynsUIActionFactory(chaynsWebView),
                ChaynsDialogFactory(chaynsWebView),
                ChaynsNFCFactory(chaynsWebView),
                ChaynsGeoLocationFactory(chaynsWebView),
                ChaynsBleDevicesFactory(chaynsWebView),
                ChaynsBonPrinterFactory(chaynsWebView),
                ChaynsUIFactory(chaynsWebView, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW)
        ).fold(mapOf()) { acc, factory -> acc + factory.initFactory() }
    }

    /**
     * Payment calls are built into their own map so that init can register them under
     * CallTypes.Payment and keep them apart from the general calls.
     */
    private fun initPaymentFactories(): Map<Int, KFunction<*>> {
        return listOf(
                ChaynsPaymentFactory(chaynsWebView)
        ).fold(mapOf()) { acc, factory -> acc + factory.initFactory() }
    }

    /**
     * Steps run in order. The bridge is built, the call maps are registered and the chrome client
     * is installed, then the user agent and WebSettings are set, then the web client and the
     * LoadChecker interface are added. Casting context to Activity throws ClassCastException for
     * any other kind of context.
     */
    private fun init(rlTappPlaceholderContainer: View? = null, progressBar: ProgressBar? = null, fabButton: CounterFab? = null, callBridge: IChaynsWebView.CallBridge? = null) {
        chaynsWebView = ChaynsCallsImpl(this, context as Activity, tag as Tab?, fabButton, callBridge)
        val calls = ChaynsCalls(ChaynsCallLogger())
        calls.addCalls(initGeneralFactories())
        calls.addCalls(initPaymentFactories(), CallTypes.Payment)
        ChaynsCallInterface(chaynsWebView, calls, ChaynsCallLogger())

        // The !! throws if the flag has not been set before the first ChaynsWebView is built. When
        // the flag is on, scanned codes go to the codes forwarder by default.
        if (SlitteApp.isEnableSlidingQrScanner!!) {
            chaynsWebView.setCallback(ChaynsWebViewCallback.QR_CODE, qrCodeCallback)
        }

        chaynsWebView.setBackgroundColor(Color.TRANSPARENT)

        // Anonymous subclass that sends file choosing to the activity and drives the progress bar.
        webChromeClient = object : ChaynsWebChromeClient() {
            // Returning true tells the WebView that the file choice is handled, so
            // filePathCallback must be answered later by SlitteActivity.
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams): Boolean {
                SlitteActivity.getInstance()?.handleWebViewOnShowFileChooser(filePathCallback, fileChooserParams)
                return true
            }

            // Below 100 the bar shows the percentage, but not in the chayns app. At 100 the bar
            // hides, the pull-to-refresh callback fires and the cache mode returns to
            // LOAD_DEFAULT. For example, checkReload sets LOAD_NO_CACHE, the reload reaches 100,
            // and later loads use the cache again.
            override fun onProgressChanged(webView: WebView, newProgress: Int) {
                if (newProgress < 100) {
                    if (progressBar != null && !SlitteApp.isChaynsApp) {
                        progressBar.visibility = View.VISIBLE
                        progressBar.progress = newProgress
                    }
                    // Early progress marks the start of a new page, so the previous page's tapp
                    // action callback is dropped here.
                    if (newProgress <= 15) {
                        tappActionCallback = null
                    }
                } else {
                    progressBar?.visibility = View.GONE
                    pullToRefreshCallback?.callback()
                    this@ChaynsWebView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                }
            }
        }

        setWebChromeClient(webChromeClient)
        // Devices whose model name contains "nexus", in any letter case, render this view with a
        // software layer.
        if (Build.MODEL.lowercase(Locale.ROOT).contains("nexus")) {
            super.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        val settings = super.getSettings()
        // The app markers below are appended to the WebView's default user agent string.
        var userAgent = settings.userAgentString

        val packageManager = context.packageManager

        // get chayns browser version code
        try {
            // Done inside try because getPackageInfo throws when the package is missing and the !!
            // throws when the name is null. Both end in the catch, and webViewVersion stays 0.
            webViewVersion = packageManager.getPackageInfo(SlitteApp.defaultBrowser!!, 0).versionCode
        } catch (e: Exception) {
            Log.v(TAG, e)
        }

        // Joins the two site id string resources with a hyphen.
        val instanceString = "${SlitteApp.appContext!!.getString(R.string.site_id1)}-${SlitteApp.appContext!!.getString(R.string.site_id2)}"
        val locationId = SlitteApp.appContext!!.resources.getInteger(R.integer.locationid)

        val hmsVersion = SlitteApp.huaweiServicesVersionCode
        if (hmsVersion != -1) {
            userAgent += " hms/$hmsVersion"
        }

        // For example, with HMS version 60, VERSION_CODE 1234, location id 77 and site ids 12345
        // and 67890, the user agent ends in " hms/60 chayns/1234 (App; 77; 12345-67890)". "
        // internal" is added for build types containing hockeyapp or debug.
        userAgent += " chayns/"
        userAgent += "${BuildConfig.VERSION_CODE} (App; $locationId; $instanceString)"
        if (BuildConfig.BUILD_TYPE.contains("hockeyapp") || BuildConfig.BUILD_TYPE.contains("debug")) {
            userAgent += " internal"
        }

        settings.userAgentString = userAgent

        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        // With wide viewport off and overview mode on, pages are laid out to the view's width
        // instead of a desktop-width viewport.
        settings.setUseWideViewPort(false)
        settings.setLoadWithOverviewMode(true)
        settings.setSaveFormData(true)
        settings.javaScriptEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        // Multiple windows must be on for onCreateWindow in the chrome client to be called for
        // window.open requests.
        settings.setSupportMultipleWindows(true)
        // Any http subresource on an https page is blocked.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.setGeolocationEnabled(true)

        // Location permission state is stored under the app's files directory.
        settings.setGeolocationDatabasePath(context.filesDir.path + "/data/" + context.packageName + "/databases/")

        // DOM storage and the database API are needed by pages that keep state in localStorage or
        // web databases.
        settings.setDomStorageEnabled(true)

        settings.databaseEnabled = true

        settings.setAllowFileAccess(true)

        settings.cacheMode = WebSettings.LOAD_DEFAULT
        // A text zoom of 100 keeps page text at its own size whatever the system font scale is.
        settings.textZoom = 100
        // With includeDiskFiles false, only the in-memory cache is cleared and the disk cache
        // stays.
        super.clearCache(false)

        super.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY)

        // The web client must be set with setChaynsWebViewClient first, because it is read back
        // with getChaynsWebViewClient when it is installed a few lines further down.
        setChaynsWebViewClient(ChaynsWebViewClient(context as Activity, this, rlTappPlaceholderContainer))

        // Page scripts reach the checker as window.LoadChecker, which is how checkChaynsLoaded and
        // childCount report back through childCount and onLoaded.
        if (getTag() is Tab) {
            loadChecker = LoadChecker(context as Activity, this, (getTag() as Tab).tappID).also {
                addJavascriptInterface(it, "LoadChecker")
            }
        }

        super.setWebViewClient(getChaynsWebViewClient())

        // Third-party cookies are accepted for this view only, through the global CookieManager.
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
    }

    /**
     * Subscribes to both event buses. onPause leaves the subscription in place; only destroy
     * removes it.
     */
    override fun onResume() {
        super.onResume()

        isResumed = true

        EventBus.getInstance().register(this)
        EventBus.getNotificationInstance().register(this)
    }

    /**
     * Called at the end of setDOMReady, so the codes API is prepared once the page's DOM is ready.
     */
    fun injectChaynsCodeAPI() {
        ChaynsCodesHelper.prepareCodesAPI(context, chaynsWebView)
    }

    /**
     * Callback wenn das DOM gerendert ist
     */
    fun setDOMReady() {

        // In the chayns app, only tapp 393112 sets the shared flag, then after 500 ms hides the
        // logo and swaps the error content for the web view, and opens any pending location. The
        // other app variant checks the notification permission instead.
        if (SlitteApp.isChaynsApp) {
            if (tag is Tab && (tag as Tab).tappID == 393112) {
                infocenterDomWasOnceReady = true
                Handler(Looper.getMainLooper()).postDelayed({
                    SlitteActivity.getInstance()?.hideChaynsLogo()
                    chaynsWebViewClient.animateErrorContentOut()
                    chaynsWebViewClient.animateWebViewIn(this)
                }, 500)

                ChaynsLocation.openPendingLocation()
            }
        } else {
            PermissionManager.checkAndShowNotificationPermission(chaynsWebView.activity)
        }

        // When the view behind the bridge is a web dialog, the dialog wrapper is told as well.
        if ((chaynsWebView as? ChaynsCallsImpl)?.chaynsWebView is ChaynsWebView &&
                ((chaynsWebView as ChaynsCallsImpl).chaynsWebView as ChaynsWebView).isWebDialog) {
            WebDialogWrapper.getInstance()?.setDOMReady()
        }

        chaynsWebViewClient.setDomReady()

        // A DOM-ready page counts as a successful load, so earlier failed checks no longer count
        // toward LoadChecker's error threshold.
        loadChecker?.resetFailedOnLoadCounter()

        injectChaynsCodeAPI()
    }

    /**
     * Adds top padding equal to the action bar height so that content is not hidden under the
     * header. For example, a height of 56 appends padding-top:56px !important to the body style.
     */
    fun injectHeader() {
        if (SlitteApp.isChaynsApp) {
            return
        }

        val headerHeight = ActionBarManager.getActionBarHeightForWebView()

        // Tabs that opt out of header injection, or are shown at full height, keep their layout. A
        // view whose tag is not a Tab is always padded.
        if (tag is Tab && (!(tag as Tab).isInjectHeader || isFullHeight)) {
            return
        }

        evaluateJavascript("(function() { document.body.style.cssText += 'padding-top:$headerHeight" + "px !important'; })()", null)
    }

    /**
     * Unregistering throws IllegalArgumentException when onResume never ran. That case is only
     * logged, and super.destroy always runs afterwards.
     */
    override fun destroy() {

        try {
            EventBus.getInstance().unregister(this)
            EventBus.getNotificationInstance().unregister(this)
        } catch (e: IllegalArgumentException) {
            Log.v(TAG, "Not registered class unregistered")
        } catch (e: Exception) {
            Log.v(TAG, e)
        }

        super.destroy()
    }

    /**
     * Clears isResumed and closes a fullscreen video, if one is open. In the chayns app it also
     * destroys ExternalRideManager.
     */
    override fun onPause() {
        super.onPause()

        isResumed = false

        // close if FullscreenActivty is active
        if (webChromeClient.isCustomViewActive) {
            webChromeClient.onHideCustomView()
        }

        if (SlitteApp.isChaynsApp) {
            ExternalRideManager.get(context).destroy()
        }
    }

    /**
     * Beendet ein im Vollbild laufendes HTML5-Video
     */
    fun stopHTML5Video() {
        if (webChromeClient.isCustomViewActive) {
            webChromeClient.onHideCustomView()
        }
    }

    /**
     * Routes the WebView's own loadUrl through the rewriting overload with an empty callback, so
     * every load gets the same treatment.
     */
    override fun loadUrl(url: String) {
        loadUrl(url) { }
    }

    fun updateLanguage() {
        chaynsWebViewClient.updateLanguage()
    }

    /**
     * Returns at once for a null url. The callback runs only after a load has started, and the
     * forced-login and facebook branches return without calling it.
     */
    fun loadUrl(url: String?, _callback: ICallback?) {

        url ?: return
        var urlToLoad = url

        // The "url" field stays cropped for javascript: loads and is replaced by the real address
        // for normal loads.
        val logData = LogData().add("url", "{{JS cropped}}").add("oldUrl", url)

        // clear servererror
        if (!url.startsWith("javascript:")) {
            chaynsWebViewClient.setServerError(false)

            chaynsWebViewClient.rlServerErrorContainer?.visibility = View.GONE
            logData.addOrUpdate("url", url)
        }

        Log.v(TAG, "Load URL", logData)
        val tab = tag as Tab?

        if (SettingsManager.getINSTANCE(context).isForceLogin && LoginManager.getInstance().isWebTokenExpired) {
            Log.w(TAG, "Stop loading. WebToken expired", LogstashData().add("Url", url))
            return
        }

        isFirstLoad = false


        // The PREF_DARK_MODE_TEST preference, when it exists, overrides the theme mode from
        // settings.
        var colorMode = SettingsManager.getINSTANCE(context).themeMode
        if (Preferences.exists(SlitteApp.appContext, "PREF_DARK_MODE_TEST")) {
            colorMode = if (Preferences.getPreference(SlitteApp.appContext, "PREF_DARK_MODE_TEST", false)) {
                ColorManager.MODE.DARK
            } else {
                ColorManager.MODE.LIGHT
            }
        }

        // The chayns app sends "1" or "0". The infocenter tapp follows the device's dark mode.
        // Other tapps get "1" when the device is dark, or when it is light but the location colour
        // mode is DARK. The other app variant sends the ordinal of colorMode.
        val colorModeParam = if (SlitteApp.isChaynsApp) {
            val isDarkMode = if (tab != null && SlitteActivity.getInstance()?.navigationManager != null && tab.tappID == SlitteActivity.getInstance()?.navigationManager?.infoCenterTappId) {
                SlitteApp.isDarkModeOn(SlitteActivity.getInstance())
            } else if (!SlitteApp.isDarkModeOn(SlitteActivity.getInstance())) {
                SlitteActivity.getInstance()?.locationColorMode == ColorManager.MODE.DARK
            } else {
                true
            }
            if (isDarkMode) "1" else "0"
        } else {
            colorMode.ordinal.toString()
        }

        // Both placeholders carry the same value and go to checkAndCorrectUrl with every http load
        // below.
        val params: Array<Pair<String, String>> = arrayOf("##colormode##" to colorModeParam,
                "##deviceColorMode##" to colorModeParam)

        Log.v(TAG, "loadUrl", LogData().add("strUrl", urlToLoad))
        // javascript: URLs skip all rewriting, headers and tokens. A script containing GlobalData
        // also re-applies the header padding.
        if (urlToLoad.lowercase(Locale.ROOT).startsWith("javascript:")) {
            super.loadUrl(urlToLoad)

            // Inject Header (Dropdown friendly)
            if (urlToLoad.contains("GlobalData")) {
                injectHeader()
            }

            _callback?.callback()
            return
        }

        // The match is case-insensitive and looks anywhere in the URL, including the query. The
        // original URL is appended to the viewer address as it is.
        if (urlToLoad.lowercase(Locale.ROOT).contains(".pdf")) {
            urlToLoad = "http://docs.google.com/gview?embedded=true&url=$urlToLoad"
        }

        // Looks for a ##-delimited segment such as onActivate=tappShown(). Splitting it on = gives
        // "tappShown()", and cutting at the first ( gives "tappShown". When the tapp's visibility
        // changes, tappShown("<result>") is evaluated.
        for (strParam in urlToLoad.split("##")) {

            if (strParam.lowercase(Locale.ROOT).contains("onactivate=")) {
                val strSplit = strParam.split("=").toTypedArray()
                if (strSplit.size >= 2) {
                    var strEvent = strSplit[1]

                    if (strEvent.contains("(")) {
                        strEvent = strEvent.substring(0, strEvent.indexOf("(", 0))
                    }

                    val onActivateFunction = strEvent
                    chaynsWebView.setCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED, IValueCallback<String> { result -> evaluateJavascript("$onActivateFunction(\"$result\")", null) })
                }
            }
        }

        // These flags are taken after PDF wrapping and before the stored tapp parameters are
        // appended, so markers that only appear in those parameters are not seen.
        val strLowerUrl = urlToLoad.lowercase(Locale.ROOT)
        isSendDocumentReady = strLowerUrl.contains("##documentready##")
        isFullHeight = strLowerUrl.contains("fullheight=1")

        if (strLowerUrl.contains("##usenfc##") &&
                StaticMethods.isNFCCompatible(context)) {
            // The NFC event is posted on the UI thread of the bridge's activity.
            chaynsWebView.activity.runOnUiThread { EventBus.getInstance().post(OnNFCEvent(true)) }
        }

        // With no SlitteActivity instance, the safe call yields null and toString sends the text
        // "null" as the header value.
        val headers = HashMap<String, String>().apply {
            put("hotCardsLayoutHeight", SlitteActivity.getInstance()?.calculateCardsLayoutHeight(true).toString())
        }


        // Stored tapp parameters are joined with ? or &. For example, a URL ending in /page
        // becomes /page?a=1, and one ending in /page?b=2 becomes /page?b=2&a=1.
        if (tab != null) {
            val tappParams = SlitteApp.getTappURLParam(tab.tappID)

            if (tappParams != null) {
                urlToLoad += if (urlToLoad.contains("?")) {
                    "&"
                } else {
                    "?"
                }
                urlToLoad += tappParams
            }
        }


        val token = LoginManager.getInstance().currentToken

        // The bearer header needs the tab flag, a current token and an https tab URL. The check
        // uses the tab's configured URL, not urlToLoad.
        if (tab != null && tab.isSendAuthenticationHeader && token != null && URLUtil.isHttpsUrl(tab.url)) {
            headers["Authorization"] = "Bearer $token"
        }

        var bPostURL = false
        var postParamData: ByteArray? = null
        // POST loads send the token as the form body TobitAccessToken=<token>. postUrl sends no
        // extra headers, so the Authorization and hotCardsLayoutHeight headers do not go with a
        // POST.
        if (tab != null && tab.isLoadPostURL && token != null && URLUtil.isHttpsUrl(tab.url)) {
            bPostURL = true
            postParamData = "TobitAccessToken=$token".toByteArray()
        }


        // Both branches load the same corrected URL. The only difference is that a user who is not
        // logged in is sent to login first, without waiting for it to finish. lastUrl is not
        // updated on this path.
        if (strLowerUrl.contains("##facebookconnect##") || strLowerUrl.contains("##facebook-tobitcardlink##")) {
            if (LoginManager.getInstance().isFBLoggedIn) {
                val finalUrl = SlitteURLHelper.checkAndCorrectUrl(urlToLoad, null, params, false)

                if (bPostURL) {
                    if (postParamData != null) {
                        super.postUrl(finalUrl, postParamData)
                    }
                } else {
                    super.loadUrl(finalUrl, headers)
                }

                return
            } else {

                LoginManager.getInstance().login(chaynsWebView.activity, true)

                val finalUrl = SlitteURLHelper.checkAndCorrectUrl(urlToLoad, null, params, false)
                if (bPostURL) {
                    if (postParamData != null) {
                        super.postUrl(finalUrl, postParamData)
                    }
                } else {
                    super.loadUrl(finalUrl, headers)
                }
                return
            }
        }

        // Only the chayns app actually POSTs. The other variant loads the same URL by GET with the
        // headers, and the token body is not used.
        if (bPostURL) {
            val finalUrl = SlitteURLHelper.checkAndCorrectUrl(urlToLoad, null, params, false)

            if (SlitteApp.isChaynsApp) {
                if (postParamData != null) {
                    super.postUrl(finalUrl, postParamData)
                }
            } else {
                super.loadUrl(finalUrl, headers)
            }
        } else {
            // Only this plain GET path records lastUrl, which then serves as the back-navigation
            // stop point.
            lastUrl = SlitteURLHelper.checkAndCorrectUrl(urlToLoad, null, params, false)
            super.loadUrl(lastUrl, headers)
        }

        _callback?.callback()
    }

    /**
     * Reloads the event's web view only while a network connection exists.
     */
    fun onLoadFromCacheComplete(_event: OnLoadFromCacheCompleteEvent) {
        if (StaticMethods.hasNetworkConnection(context)) {
            _event.webView.loadUrl(SlitteURLHelper.checkAndCorrectUrl(_event.url))
        }
    }

    /**
     * Returns true whenever a page back handler or a fullscreen video is present, so that the back
     * key reaches goBack. Otherwise it returns false on the page recorded in lastUrl. For example,
     * right after loading X, the current entry is X and back does nothing.
     */
    override fun canGoBack(): Boolean {

        if (!TextUtils.isEmpty(backJSMethodeName) ||
                chaynsWebView.hasCallback(ChaynsWebViewCallback.BACK_BUTTON) ||
                webChromeClient.isCustomViewActive) {
            return true
        }

        if (lastUrl == lastHistoryUrl()) {
            return false
        }

        return super.canGoBack()
    }

    /**
     * Returns null if the history copy fails. null never equals lastUrl, so canGoBack then falls
     * back to the WebView's own answer.
     */
    private fun lastHistoryUrl(): String? {
        return try {
            val webHistory = copyBackForwardList()
            webHistory.getItemAtIndex(webHistory.currentIndex)?.url
        } catch (ex: Exception) {
            Log.e(TAG, ex, "Failed to get last history url")
            null
        }
    }

    /**
     * Tries, in order: close the fullscreen video, run the page's back expression, call the
     * BACK_BUTTON callback, and only then go back through the history.
     */
    override fun goBack() {
        Log.v(TAG, "goBack")

        if (webChromeClient.isCustomViewActive) {
            webChromeClient.onHideCustomView()
        } else if (!TextUtils.isEmpty(backJSMethodeName)) {
            super.evaluateJavascript(backJSMethodeName, null)
        } else if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BACK_BUTTON)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.BACK_BUTTON)?.callback(null)
        } else {
            if (super.canGoBack()) {
                if (lastUrl == lastHistoryUrl()) {
                    return
                }

                super.goBack()
            }
        }
    }

    /**
     * Tobit.Web Page (URL) reloaden
     */
    fun checkReload() {

        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.REFRESH_REQUESTED)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.REFRESH_REQUESTED)?.callback(null)
            return
        }

        val tapp = tag as? Tab
        if (tapp == null) {
            return
        }

        // The cache mode is set before the URL check, so it can stay at LOAD_NO_CACHE until a
        // later load reaches 100 percent.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE

        val tabUrl = tapp.url
        if (tabUrl == null) {
            return
        }

        val uri = Uri.parse(tabUrl)
        // For example, a tab URL with ?tappAction=x&a=1 reloads as ?a=1. Once the load has
        // started, the stored tapp parameters are dropped.
        val strReload = removeQueryParameter(uri, "tappAction").toString()
        Log.d(TAG, "checkReload", LogData().add("url", strReload))
        loadUrl(strReload, ICallback { SlitteApp.removeTappURLParam(tapp.tappID) })
    }

    /**
     * Returns the view to neutral native state: screen-on off, NFC off, orientation back to -2, no
     * overscroll. In the chayns app the default QR forwarder is registered again.
     */
    fun reset() {
        keepScreenOn = false

        EventBus.getInstance().post(OnNFCEvent(false))

        if (chaynsWebView.activity != null && SlitteApp.currentScreenOrientation != -2) {
            SlitteApp.setCurrentScreenOrientation(chaynsWebView.activity, -2)
        }

        chaynsWebView.setOverScrollMode(View.OVER_SCROLL_NEVER)
        if (SlitteApp.isChaynsApp) {
            chaynsWebView.setCallback(ChaynsWebViewCallback.QR_CODE, qrCodeCallback)
        }

    }

    fun initURLTabBackEvent(_strParams: String?) {
        Log.v(TAG, "initURLTabBackEvent", LogData().add("strParams", _strParams))

        if (_strParams == null) {
            return
        }

        val strSplit = _strParams.split(",").toTypedArray()
        if (strSplit.size == 1) {
            // für deaktivieren des back button event (event="slitte://hidebackbutton")
            if (_strParams.lowercase(Locale.ROOT).contains("slitte://hidebackbutton")) {
                backJSMethodeName = ""
            }
        } else if (strSplit.size >= 2) {
            // für aktivieren des back button event (event="slitte://showbackbutton,fctname")
            if (_strParams.lowercase(Locale.ROOT).contains("slitte://showbackbutton")) {
                backJSMethodeName = strSplit[1].trim { it <= ' ' }
            }
        }
    }


    /**
     * Stores the value as a URL parameter for this tapp. loadUrl appends it later, and
     * onRequestPermissionsChangedEvent uses its presence to decide whether to reload.
     */
    fun setRequestPermissionURLParams(_value: String?) {
        if (tag !is Tab) {
            return
        }

        SlitteApp.addTappURLParam((tag as Tab).tappID, _value)
    }

    /**
     * Wird gefeuert wenn Internetverbindung aufgebaut wurde bzw. nicht mehr aufgebaut ist
     * Bei Verbindungsaufbau wird erneut ein LoadURL ausgeführt und bei verlust der Verbindung wird der Fehler-Header eingeblendet
     *
     * @param _event
     */
    @Subscribe
    fun onNetworkChangeEvent(_event: OnNetworkChangeEvent) {
        // On reconnect, a tab whose URL never loaded is loaded now. The error header follows the
        // connection state either way.
        if (_event.response.isConnected) {
            if (tag is Tab) {
                val tab = tag as Tab
                if (!tab.isUrlLoaded) {
                    loadUrl(tab.url)
                }
            }

            SlitteActivity.getInstance()?.showHideErrorHeader(false)
        } else {
            SlitteActivity.getInstance()?.showHideErrorHeader(true)
        }

        // The NETWORK_LISTENER callback stays registered and receives every change.
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NETWORK_LISTENER)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.NETWORK_LISTENER)!!.callback(_event.response)
        }

    }

    @Subscribe
    fun onRequestPermissionsChangedEvent(_event: OnRequestPermissionsChangedEvent) {
        Log.v(TAG, "onRequestPermissionsChangedEvent")
        if (chaynsWebView.activity == null) {
            return
        }

        // Runs on the UI thread because it reloads the page and calls page callbacks.
        chaynsWebView.activity
                .runOnUiThread {
                    val tab = tag

                    if (tab is Tab) {
                        // Tapp wurde per Requestpermission geöffnet
                        if (SlitteApp.getTappURLParam(tab.tappID) != null) {
                            // A tapp opened through a permission request is reloaded with a
                            // cleared history, so the stored parameters are appended again by
                            // loadUrl. They are not removed here.
                            clearHistory()

                            loadUrl(tab.url, {})
                        }

                        // REQUEST_PERMISSION is one-shot: it receives the result and is removed.
                        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.REQUEST_PERMISSION)) {
                            chaynsWebView.getCallback(ChaynsWebViewCallback.REQUEST_PERMISSION)!!.callback(_event.isSuccess)
                            chaynsWebView.removeCallback(ChaynsWebViewCallback.REQUEST_PERMISSION)
                        }
                    }
                }
    }

    @Subscribe
    fun onLoggedInEvent(_event: OnLoggedInEvent) {
        // A waiting LOGIN callback always receives a SUCCESS response with the current web token
        // and is then removed. The !! throws if no web token is stored.
        if (chaynsWebView.getCallback(ChaynsWebViewCallback.LOGIN) != null) {
            val resp = TobitLoginResponse(TobitLoginCall.STATES.SUCCESS, LoginManager.getInstance().webToken!!)
            chaynsWebView.getCallback(ChaynsWebViewCallback.LOGIN)!!.callback(resp)
            chaynsWebView.removeCallback(ChaynsWebViewCallback.LOGIN)
        }

        if (_event.loginState == TobitLoginCall.STATES.SUCCESS ||
                _event.loginState == TobitLoginCall.STATES.ALREADY_LOGGED_IN) {
            // Token changes are checked unless this is a tab that has not loaded yet and does not
            // load on first show. That covers a view without a tab, a view that has loaded once,
            // and a tab that loads on first show.
            if (chaynsWebView.activity != null && (!isFirstLoad || !(tag is Tab && !(tag as Tab).loadOnFirstShow()))) {
                chaynsWebView.activity
                        .runOnUiThread { chaynsWebView.checkAccessTokenChange() }
            }


            if (hasInitiateFacebookConnect && chaynsWebView.activity != null) {
                chaynsWebView.activity
                        .runOnUiThread {
                            val fbId = LoginManager.getInstance().fbid

                            var fbName = LoginManager.getInstance().currentName
                            // Anführungszeichen im Namen werden escaped
                            if (fbName == null) {
                                fbName = ""
                            }
                            // Quotes are escaped because the name goes into a double-quoted field
                            // inside a single-quoted JavaScript string. For example, Ann "A"
                            // O'Neil becomes Ann \"A\" O\'Neil.
                            fbName = fbName.replace("\"", "\\\"").replace("'", "\\'").trim { it <= ' ' }

                            // Produces the argument "<fbId>","<name>","0" for facebookLogin. The
                            // flag is reset so that a later login does not call it again.
                            var strFields = "\"${fbId ?: ""}\",\"$fbName\""
                            strFields += ",\"0\""


                            evaluateJavascript("facebookLogin('$strFields')", null)
                            hasInitiateFacebookConnect = false
                        }
            }

        }
    }

    @Subscribe
    fun onBluetoothEnabledCallback(_event: OnBluetoothEnabledCallback) {

        // The Bluetooth state is read on the event's thread. The callback is checked again on the
        // UI thread because it may have been removed in between, and it is removed after its one
        // delivery.
        if (chaynsWebView.activity != null && chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED)) {
            val success = BluetoothManagerOld.getInstance().isBluetoothEnabled

            chaynsWebView.activity
                    .runOnUiThread {
                        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED)) {
                            chaynsWebView.getCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED)!!.callback(success)
                            chaynsWebView.removeCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED)
                        }
                    }

        }

    }

    /**
     * Lädt das Tapp neu wenn man einen ACCESSTOKEN CHANGE hat
     */
    fun facebookReload() {
        // Acts only for a tab with a URL, and skips the token check while a picture is being
        // chosen.
        Log.v(TAG, "facebookReload")
        if (tag !is Tab) {
            Log.e("reload: ", "Args waren null!")
            return
        }

        if (TextUtils.isEmpty((tag as Tab).url)) {
            Log.v("reload: ", "Kein URLTab")
            return
        }

        if (!chaynsWebView.isChoosePicture) {
            chaynsWebView.checkAccessTokenChange()
        }
    }

    /**
     * Setzt vor dem laden einer URL ob ein force Reload gemacht werden soll
     *
     * @param _bForceReload
     */
    fun setForceReloadOnNextLoad(_bForceReload: Boolean) {
        // Only reload consumes this flag.
        Log.v(TAG, "setForceReloadOnNextLoad")

        forceReload = _bForceReload
    }

    /**
     * Lädt das Tapp neu wenn man ein ACCESSTOKEN CHANGE hat oder ein PULL TO REFRESH machen will
     */
    override fun reload() {
        Log.v(TAG, "relaod")
        val tab = tag as Tab?

        if (tab == null) {
            Log.v(TAG, "Reload canceled -> args null")
            return
        }

        val url = tab.url

        if (TextUtils.isEmpty(url)) {
            Log.v(TAG, "Reload canceled -> No tapp URL")
            return
        }

        // fire callbacks now
        if (tab.isUrlLoaded && SlitteApp.getTappCallbacks(tab.tappID) != null) {
            SlitteApp.getTappCallbacks(tab.tappID)?.let { evaluateJavascript(it, null) }
            SlitteApp.removeTappCallbacks(tab.tappID)
            return
        }

        // checkAccessTokenChange always runs first. The method stops here when it returns true, or
        // when an ACCESS_TOKEN_CHANGE handler exists and no force reload is pending. If there is
        // no error, the error content animates out after 2 s.
        if (chaynsWebView.checkAccessTokenChange() || chaynsWebView.getCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE) != null && !forceReload) {

            if (!chaynsWebViewClient.serverError && !chaynsWebViewClient.errorWhileLoading) {
                Handler(Looper.getMainLooper()).postDelayed({ chaynsWebViewClient.animateErrorContentOut() }, 2000)
            }
            return
        }

        // fire normal reload
        if (!forceReload) {
            // A reload is allowed only when the URL has ##refresh## and not ##norefresh##. For
            // example, a loaded tab without either marker is not reloaded unless a server or load
            // error is showing.
            val bReloadAllowed = !url!!.lowercase(Locale.ROOT).contains("##norefresh##") && url.lowercase(Locale.ROOT).contains("##refresh##")

            if (tab.isUrlLoaded && !bReloadAllowed &&
                    !chaynsWebViewClient.serverError &&
                    !chaynsWebViewClient.errorWhileLoading) {
                Log.v(TAG, "Reload canceled -> Reload not allowed")
                return
            }

        }

        // isClearHistory is set for the coming load. Once the load has started, its callback drops
        // the tapp's stored parameters.
        forceReload = false
        isClearHistory = true
        loadUrl(url, ICallback { SlitteApp.removeTappURLParam(tab.tappID) })
    }


    /**
     * Normalises the prefix against the tab URL before storing the parameters. With a ? already in
     * the URL, "?a=1" becomes "&a=1", and every ? in the parameters is replaced. Without one,
     * "&a=1" and "a=1" both become "?a=1".
     */
    fun setAdditionalParams(_strParams: String) {
        var strParams = _strParams
        Log.v(TAG, "setAdditionalParams", LogData().add("strParams", strParams))

        if (tag !is Tab) {
            Log.e("setAdditionalParams", "Args waren null!")
            return
        }

        val curTapp = tag as Tab

        val url = curTapp.url
        if (TextUtils.isEmpty(url)) {
            Log.v("setAdditionalParams", "Kein URLTab")
            return
        }

        if (url.contains("?")) {
            if (strParams.startsWith("?")) {
                strParams = strParams.replace("?", "&")
            }
        } else if (!strParams.startsWith("?")) {
            if (strParams.startsWith("&")) {
                strParams = strParams.substring(1)
            }

            strParams = "?$strParams"
        }

        SlitteApp.addTappURLParam(curTapp.tappID, strParams)
    }

    /**
     * Passes the card's rfid to the page on the UI thread. NFC_RFID stays registered for later
     * cards.
     */
    @Subscribe
    fun onProCard(_event: OnProCardEvent) {
        Log.v(TAG, "onProCard")


        if (chaynsWebView.activity == null) {
            return
        }

        chaynsWebView.activity
                .runOnUiThread {
                    if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID)) {
                        chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_RFID)!!.callback(_event.rfid)
                    }
                }
    }

    @Subscribe
    fun onFileUploadResultEvent(event: OnFileUploadResultEvent) {
        // FILE_CHOOSER is one-shot. The upload server URL is cleared along with it.
        chaynsWebView.activity
                .runOnUiThread {
                    if (chaynsWebView.hasCallback(ChaynsWebViewCallback.FILE_CHOOSER)) {
                        chaynsWebView.getCallback(ChaynsWebViewCallback.FILE_CHOOSER)!!.callback(event.response)
                        chaynsWebView.removeCallback(ChaynsWebViewCallback.FILE_CHOOSER)
                        chaynsWebView.setFileUploadServerUrl(null)
                    }
                }
    }

    @Subscribe
    fun onNFCCardRecognitionEvent(event: OnNFCCardRecognitionEvent) {
        // NFC_RECOGNITION receives every recognition event and stays registered.
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_RECOGNITION)!!.callback(event)
        }

        // On a disconnect with a silent-disconnect script set, the script is stored for this tapp
        // so that reload can evaluate it, and the field is cleared. Any other event discards the
        // tapp's stored callbacks.
        if (chaynsWebView.nfcSilentDisconnectCallback != null && !event.isConnected) {
            val tappTab = tag
            if (tappTab is Tab) {
                SlitteApp.addTappCallback(tappTab.tappID, chaynsWebView.nfcSilentDisconnectCallback)
                chaynsWebView.nfcSilentDisconnectCallback = null
            }
        } else {
            if (tag is Tab) {
                val tappTab = tag
                SlitteApp.removeTappCallbacks((tappTab as Tab).tappID)
            }
        }
    }

    @Subscribe
    fun onConfirmLoginEvent(event: OnConfirmLoginEvent) {
        if (!chaynsWebView.hasCallback(ChaynsWebViewCallback.RECONFIRMLOGIN)) {
            return
        }

        // RECONFIRMLOGIN is one-shot. A missing access token is passed as an empty string.
        val resp = TobitLoginResponse(event.state, event.accessToken ?: "")
        chaynsWebView.getCallback(ChaynsWebViewCallback.RECONFIRMLOGIN)?.callback(resp)

        chaynsWebView.removeCallback(ChaynsWebViewCallback.RECONFIRMLOGIN)
    }

    @Subscribe
    fun onPushArrivedEvent(event: OnPushArrivedEvent) {
        // The push message is inserted into the script as it is, so it must be a valid JavaScript
        // expression, for example JSON. post runs the script on the view's thread.
        post { evaluateJavascript("var chaynsEventPush = new CustomEvent('chaynsPush',{bubbles: true});if (typeof chaynsEventPush != 'undefined'){chaynsEventPush.chaynsData = ${event.pushMessage};window.dispatchEvent(chaynsEventPush);}", null) }
    }

    @Subscribe
    fun onDavidServerChangedEvent(event: OnDavidServerChangedEvent) {
        // Reports SlitteApp.defaultServer. The callback stays registered for later changes.
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.DAVID_SERVER_CHANGE)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.DAVID_SERVER_CHANGE).callback(DavidServerResponse(SlitteApp.defaultServer))
        }
    }

    /**
     * Feuert das CloseInternal Event
     *
     * @param _object
     */
    fun closeInternalFired(_object: String?) {
        // The CLOSE_INTERNAL callback stays registered and fires every time.
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.CLOSE_INTERNAL)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.CLOSE_INTERNAL)?.callback(_object)
        }
    }

    /**
     * Feuert das CloseCommunicationView Event
     *
     * @param _object
     */
    fun closeCommunicationViewFired(_object: String?) {
        // The CLOSE_COMMUNICATION_VIEW callback stays registered as well.
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW)?.callback(_object)
        }
    }

    /**
     * Hands the speech recognition results to the page. The callback is kept.
     */
    fun fireSpeechToTextCallback(text: ArrayList<String>) {
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.SPEECH_TO_TEXT)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.SPEECH_TO_TEXT)?.callback(text)
        }
    }

    fun fireQRCodeResult(qrCode: String?, geoLocation: RequestGeoLocationCall.GeoLocation?) {
        // When the page failed to load, the code is passed through the URL instead: the current
        // URL is reloaded with tappAction=cc and ccUrl set to the code. Otherwise it goes to the
        // registered QR callbacks.
        if (chaynsWebViewClient.errorWhileLoading) {
            val uri = Uri.parse(url)
                    .buildUpon()
                    .appendQueryParameter("tappAction", "cc")
                    .appendQueryParameter("ccUrl", qrCode)
                    .build()
            val tappActionUrl = uri.toString()

            loadUrl(tappActionUrl)
        } else {
            fireQRCodeResult(QRScanCall.QRScanCallResponse(qrCode, geoLocation, 0))
        }
    }

    /**
     * Feuert das QR CODE Event
     *
     * @param result
     */
    fun fireQRCodeResult(result: Any?) {

        // An open web dialog gets the first chance at the result. If the dialog runs a callback
        // and closes the scanner, the page here gets nothing.
        val wrapper = WebDialogWrapper.getInstance()
        if (wrapper != null && wrapper.executeCallbackAndCloseScanner(ChaynsWebViewCallback.QR_CODE_ADVANCED, result)) {
            return
        }


        // QR_CODE_ADVANCED has priority and is one-shot. In either branch the sliding scanner is
        // closed after delivery.
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)?.callback(result)

            Log.i("ExecuteQrEvent", "Callback to web", LogData().add("message", "ChaynsWebView. QR_CODE_ADVANCED"))

            SlitteActivity.getInstance()?.closeSlidingQRScanner()

            chaynsWebView.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)


        } else if (chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.QR_CODE)?.callback(result)

            Log.i("ExecuteQrEvent", "Callback to web", LogData().add("message", "ChaynsWebView. QR_CODE"))

            SlitteActivity.getInstance()?.closeSlidingQRScanner()
            // In the chayns app QR_CODE stays registered, because it is the default codes
            // forwarder that init and reset set up. Elsewhere it is one-shot.
            if (!SlitteApp.isChaynsApp) {
                chaynsWebView.removeCallback(ChaynsWebViewCallback.QR_CODE)
            }
        } else {
            Log.i("ExecuteQrEvent", "Callback to web", LogData().add("message", "ChaynsWebView. No callback registered"))
        }
    }

    /**
     * Drops only the advanced QR callback. The plain QR_CODE callback stays.
     */
    fun clearQRScannerCallback() {
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
            chaynsWebView.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)

        // Only the new horizontal and vertical offsets are passed on.
        onScrollCallback?.onScroll(l, t)
    }

    fun setOnScrollListener(_listener: OnScrollWebViewCallback?) {
        onScrollCallback = _listener
    }

    /**
     * The page's tapp action callback is cleared on the next early progress report, so it lasts
     * only for the current page.
     */
    override fun setTappActionCallback(callback: Callback<MutableMap<String, Any>>) {
        tappActionCallback = callback
    }

    /**
     * Only MAIL action callbacks are kept. Other action types are ignored.
     */
    override fun setActionCallback(callback: Callback<MutableMap<String, Any>>, actionType: SetActionCallbackCall.ActionTypes) {
        if (actionType == SetActionCallbackCall.ActionTypes.MAIL) {
            mailActionCallback = callback
        }
    }

    /**
     * Returns true only when a callback is set and the URI has a tappAction parameter. All query
     * parameters with values are passed on, for example ?tappAction=x&id=5 gives {tappAction=x,
     * id=5}. For repeated names, only the first value is used.
     */
    fun executeTappActionCallBack(uri: Uri?): Boolean {
        if (tappActionCallback == null) {
            return false
        }

        if (uri == null) {
            return false
        }

        val queryNames: Set<String> = uri.getQueryParameterNames()

        if (!queryNames.contains("tappAction")) {
            return false
        }

        val queryParams = HashMap<String, Any>()

        for (queryName in queryNames) {
            val data = uri.getQueryParameter(queryName)
            data ?: continue

            queryParams[queryName] = data
        }


        Log.d(TAG, "executeTappActionCallBack", LogData().add("uri", uri.toString()))
        tappActionCallback!!.callback(queryParams)
        return true
    }

    /**
     * Returns the URI unchanged when no name appears anywhere in it, ignoring case. Otherwise the
     * URI is rebuilt from scheme, authority, path and fragment, keeping each parameter whose
     * trimmed, lowercased name matches none of the names. Only the first value of a repeated
     * parameter is kept.
     */
    fun removeQueryParameter(uri: Uri, vararg names: String): Uri {
        if (names.isEmpty()) {
            return uri
        }

        val lowerCaseUrl = uri.toString().lowercase(Locale.ROOT)
        if (names.none { lowerCaseUrl.contains(it.lowercase(Locale.ROOT)) }) {
            return uri
        }

        val uriBuilder = Uri.Builder()
        uriBuilder.scheme(uri.scheme)
                .authority(uri.authority)
                .path(uri.path)
                .encodedFragment(uri.fragment)

        val queryNames = uri.queryParameterNames
        for (queryName in queryNames) {
            if (names.none { queryName.trim { it <= ' ' }.lowercase(Locale.ROOT) == it.trim { it <= ' ' }.lowercase(Locale.ROOT) }) {
                uriBuilder.appendQueryParameter(queryName, uri.getQueryParameter(queryName))
            }
        }

        return uriBuilder.build()
    }

    /**
     * The callback is always stored for callWebviewLoadedCallback. When loading has already
     * finished, it also runs at once with true if there was no load error.
     */
    fun setWebviewLoadedCallback(callback: ((isSuccess: Boolean) -> Unit)?) {
        webviewLoadedCallback = callback

        if (isWebViewLoading) {
            return
        }

        if (callback != null) {
            callback(!chaynsWebViewClient.errorWhileLoading)
        }
    }

    /**
     * Runs the stored callback, if any. It stays stored afterwards.
     */
    fun callWebviewLoadedCallback(value: Boolean) {
        webviewLoadedCallback?.invoke(value)
    }

    fun disableChaynsWebViewClientErrorPage() {
        chaynsWebViewClient.setDisableErrorPage(true)
    }

    fun disableChaynsWebViewClientLongLoadTimeout() {
        chaynsWebViewClient.setDisableLongLoadTimeout(true)
    }

    fun didWebViewLoadErrorOccur(): Boolean {
        return chaynsWebViewClient.errorWhileLoading
    }

    /**
     * While the preload status for tabId is missing or false, the page is asked after 1 s to
     * report its body child count to LoadChecker.childCount. onLoaded sets the status to true in
     * the chayns app, which ends these checks.
     */
    fun checkChaynsLoaded(tabId: Int) {
        if (SlitteActivity.getInstance() != null && (SlitteActivity.getInstance()!!.preLoadPagesStatus.get(tabId) == null ||
                        SlitteActivity.getInstance()!!.preLoadPagesStatus.get(tabId) == false ))
        {
            Handler(Looper.getMainLooper()).postDelayed({
                loadUrl("javascript: var count = document.body.childNodes; " + "LoadChecker.childCount(count.length);")
            }, 1000)
        }
    }

    interface OnScrollWebViewCallback {
        fun onScroll(l: Int, t: Int)
    }

    /** Camera, microphone and location go only to the host of the tapp's address, or of the dialog's page. */
    private fun isOwnOrigin(origin: Uri) = origin.host == Uri.parse((tag as? Tab)?.url ?: url ?: "").host

    /**
     * Tracks at most one fullscreen custom view at a time. A non-null mTempCustomView means that
     * one is showing.
     */
    open inner class ChaynsWebChromeClient : WebChromeClient() {

        private var mVideoProgressView: View? = null
        private var mCallback: CustomViewCallback? = null
        private var mTempCustomView: View? = null
        private var customViewContainer: FrameLayout? = null

        val isCustomViewActive: Boolean
            get() = mTempCustomView != null

        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // Answers window.open with a separate WebView that keeps its own navigation and opens
            // downloads through an ACTION_VIEW intent.
            val popupWebView = WebView(chaynsWebView.activity)

            popupWebView.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                    return false
                }
            }

            popupWebView.setDownloadListener { url, _, _, _, _ ->
                chaynsWebView.activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }

            // The popup must be put into the transport and the message sent before returning true,
            // otherwise the new window gets no WebView.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = popupWebView
            resultMsg.sendToTarget()

            return true
        }

        override fun onPermissionRequest(request: PermissionRequest) {
            // Runs on the UI thread. Every requested resource is granted when the origin's host
            // matches the tapp's host, otherwise the whole request is denied.
            chaynsWebView.activity.runOnUiThread { if (isOwnOrigin(request.origin)) request.grant(request.resources) else request.deny() }
        }

        override fun onHideCustomView() {
            super.onHideCustomView()

            // Does nothing when no custom view is showing, so it is safe to call from onPause,
            // stopHTML5Video and goBack.
            if (mTempCustomView == null)
                return

            if (customViewContainer != null) {
                customViewContainer!!.visibility = View.GONE
                mTempCustomView!!.visibility = View.GONE
                customViewContainer!!.removeView(mTempCustomView)
            }
            if (chaynsWebView.activity is BaseFragmentActivity) {
                val activity = (chaynsWebView.activity as BaseFragmentActivity)
                activity.supportActionBar?.show()
            }

            // The view is cleared before the WebView is told that it was hidden, so
            // isCustomViewActive is already false during that callback.
            mTempCustomView = null

            mCallback?.onCustomViewHidden()
        }

        override fun getDefaultVideoPoster(): Bitmap? {
            // A 1x1 bitmap whose pixels start transparent, so no default poster image is shown
            // before playback.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }

        override fun getVideoLoadingProgressView(): View? {
            // The progress view is inflated once and reused for every video.
            if (mVideoProgressView == null) {
                val inflater = LayoutInflater.from(context)
                mVideoProgressView = inflater.inflate(R.layout.video_loading_progress, null)
                val textview = mVideoProgressView!!.findViewById<TextView>(R.id.tvLoading)
                textview?.text = TextStrings.ChaynsWebView.VideoLoadingProgress.getLoading()
            }
            return mVideoProgressView
        }

        override fun onReceivedTitle(view: WebView, title: String) {
            chaynsWebView.activity.title = title

            // Schaue ob es einen bekannten Fehler ist der es erlaubt cache zu löschen
            if (TextUtils.isEmpty(title)) {
                return
            }

            // Only WebViews flagged with known caching issues react to the title. The given German
            // "page not available" title, in any letter case, with a network present, clears the
            // cache and restarts the app once after 1 s.
            if (SlitteApp.isWebViewWithKnownCachingIssues.not()) {
                return
            }

            if (title.equals("Webseite nicht verfügbar", ignoreCase = true)) {
                if (StaticMethods.hasNetworkConnection(context)) {
                    SlitteApp.clearCache()

                    Handler(Looper.getMainLooper()).postDelayed(Runnable {
                        if (reloadForError) {
                            return@Runnable
                        }

                        reloadForError = true
                        try {
                            StaticMethods.restartApp()
                        } catch (ex: Exception) {
                            Log.e(TAG, ex, "Failed to restart App, after possible service worker issues were detected")
                        }
                    }, 1000)

                }
            }
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {

            // WebView progress runs from 0 to 100 and window progress from 0 to 10000. For
            // example, 37 becomes 3700.
            chaynsWebView.activity.window.setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100)
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            // Location is allowed only for the tapp's own host. retain is false, so the answer is
            // not remembered for later prompts.
            callback.invoke(origin, isOwnOrigin(Uri.parse(origin)), false)
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            val message = consoleMessage.message() ?: return super.onConsoleMessage(consoleMessage)

            // Every console message goes to the error listeners first. The reload below happens in
            // addition.
            fireErrorListeners(chaynsWebView, consoleMessage)

            // A net::ERR_FAILED message clears the cache on WebViews with known caching issues,
            // then reloads the tab URL once after 2 s. If the tag is not a Tab, the cast throws
            // and the error is only logged.
            if (message.contains("net::ERR_FAILED")) {
                if (SlitteApp.isWebViewWithKnownCachingIssues) {
                    SlitteApp.clearCache()
                }

                Handler(Looper.getMainLooper()).postDelayed(Runnable {
                    if (reloadForError) {
                        return@Runnable
                    }

                    reloadForError = true
                    try {
                        val tab = tag as Tab
                        chaynsWebView.loadUrl(SlitteURLHelper.checkAndCorrectUrl(tab.url))
                    } catch (ex: Exception) {
                        Log.e("onConsoleMessage", ex, "Failed to reload Tapp after clear cache")
                    }
                }, 2000)
            }
            return super.onConsoleMessage(consoleMessage)
        }


        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            super.onShowCustomView(view, callback)
            // A second fullscreen request while one is showing is turned down at once by telling
            // its callback that it was hidden.
            if (mTempCustomView != null) {
                callback.onCustomViewHidden()
                return
            }

            mTempCustomView = view


            if (chaynsWebView.activity is BaseFragmentActivity) {

                // Fullscreen needs a BaseFragmentActivity with an HTML5 video container. The view
                // is added there, the action bar is hidden, and the callback is kept for
                // onHideCustomView.
                customViewContainer = (chaynsWebView.activity as BaseFragmentActivity).getHTML5VideoContainer()
                if (customViewContainer != null) {

                    customViewContainer!!.visibility = View.VISIBLE
                    customViewContainer!!.addView(view)
                    mCallback = callback

                    (chaynsWebView.activity as BaseFragmentActivity).supportActionBar?.hide()
                    return
                }
            }

            callback.onCustomViewHidden()
        }

    }

    /**
     * Its methods are called from page JavaScript on a WebView background thread, so every
     * follow-up is posted to the main looper. failedOnLoadCounter counts consecutive failed checks
     * for this tab.
     */
    class LoadChecker(var activity: Activity, var webView: ChaynsWebView, var tabId: Int) {
        private var failedOnLoadCounter = 0

        @JavascriptInterface
        fun onLoaded(result: String) {
            // result is the typeof chayns.env.isAndroid. "undefined" counts as a failure and the
            // tapp is force-reloaded after 1 s. Any other value resets the count and, in the
            // chayns app, marks the tab as preloaded.
            if (result.contains("undefined")) {
                this.failedOnLoadCounter++
                Handler(Looper.getMainLooper()).postDelayed({
                    SlitteActivity.getInstance()?.forceReloadTapp(tabId)
                }, 1000)
            } else {
                this.failedOnLoadCounter = 0


                if (SlitteApp.isChaynsApp && SlitteActivity.getInstance() != null) {
                    SlitteActivity.getInstance()!!.preLoadPagesStatus.put(tabId, true)
                }
            }
        }

        @JavascriptInterface
        fun childCount(result: Int) {
            // Tapp 393112 is not checked while the site view is visible.
            if (tabId == 393112 && SlitteActivity.getInstance()?.isChaynsSiteViewVisible == true) {
                return
            }

            // After six failures the counter exceeds 5 and every later check shows the
            // loaded-error page. This lasts until setDOMReady or a successful onLoaded resets the
            // counter. For example, six empty bodies in a row make the seventh check show the
            // error.
            if (failedOnLoadCounter > 5) {
                failedOnLoadCounter++
                Log.w(TAG, "LoadChecker", LogData()
                        .add("failedOnLoadCounter", failedOnLoadCounter)
                        .add("tabId", tabId)
                        .add("childCount", result))
                webView.chaynsWebViewClient.showLoadedError(webView)
            } else {
                // An empty body forces a reload after 1 s and counts as a failure. A non-empty
                // body goes on to the onLoaded check after 1 s.
                if (result < 1) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        SlitteActivity.getInstance()?.forceReloadTapp(tabId)
                    }, 1000)
                    failedOnLoadCounter++
                } else {
                    Handler(Looper.getMainLooper()).postDelayed({
                        webView.loadUrl("javascript: " +
                                "LoadChecker.onLoaded(typeof chayns.env.isAndroid);")
                    }, 1000)
                }
            }
        }

        /**
         * Called from setDOMReady, so a page that reaches DOM ready starts again with no failures
         * counted.
         */
        fun resetFailedOnLoadCounter() {
            Log.v(TAG, "resetFailedOnLoadCounter")
            failedOnLoadCounter = 0
        }
    }

    companion object {

        const val FILECHOOSER_RESULTCODE = 4
        const val INTENT_ACTION_BLUETOOTH_ENABLE = 16
        const val GEOLOCATION_RESULTCODE = 5
        const val JS_PARAMS_ON_FOCUS = "onFocus"
        const val JS_PARAMS_ON_LEAVE = "onLeave"
        const val JS_PARAMS_ON_LOAD = "onLoad"
        const val JS_PARAMS_ON_OPEN_SCANNER = "onOpenScanner"
        const val JS_PARAMS_ON_CLOSE_SCANNER = "onCloseScanner"
        private val TAG = ChaynsWebView::class.java.name
        /**
         * Shared by all instances. Only setDOMReady sets it, for tapp 393112, and nothing here
         * sets it back.
         */
        var infocenterDomWasOnceReady = false

        /** A console error goes to the page's error listeners whose address the message contains. */
        fun fireErrorListeners(chaynsWebView: IChaynsWebView?, consoleMessage: ConsoleMessage) {
            val message = consoleMessage.message() ?: return
            // Only ERROR-level messages are matched. Each listener key is looked for as a
            // substring, so one message can reach several listeners. The response carries the line
            // number, column 0, the source id and the message.
            if (chaynsWebView?.errorListener != null && consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                val errorListeners = chaynsWebView.errorListener
                for (key in errorListeners.keys) {
                    val listener = errorListeners[key]
                    if (message.contains(key)) {
                        val errorListenerCallResponse = AddErrorListenerCall.AddErrorListenerCallResponse(
                                consoleMessage.lineNumber(),
                                0,
                                consoleMessage.sourceId(),
                                message)
                        listener!!.callback(errorListenerCallResponse)
                    }
                }
            }
        }
    }
}
