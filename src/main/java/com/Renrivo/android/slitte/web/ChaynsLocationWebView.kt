/*
 * Hosts a location's web content in a WebView and connects it to native app features. The
 * constructor configures the settings and user agent, then builds `chaynsWebView` (a
 * `ChaynsCallsImpl`), fills `ChaynsCalls` from the call factories and wraps both in
 * `chaynsCallInterface`. Native events arrive through the `@Subscribe` handlers and are forwarded
 * to callbacks the page has registered on `chaynsWebView` under `ChaynsWebViewCallback` keys; some
 * are removed after one use and others stay. The loading overloads add a color-mode parameter and
 * can resume a per-site last position that `updateHistory` saves. Bus registration follows the
 * lifecycle: `onPause` unregisters, `onResume` registers again and `destroy` clears callbacks
 * before tearing down.
 */
package com.Renrivo.android.slitte.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebViewClient

import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import com.Renrivo.android.chayns.calls.ChaynsCallInterface
import com.Renrivo.android.chayns.calls.ChaynsCalls
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall
import com.Renrivo.android.chayns.calls.action.general.TobitLoginCall
import com.Renrivo.android.chayns.calls.data.CallTypes
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.data.TobitLoginResponse
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.extensions.startServiceIntent
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.slitte.BuildConfig
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnConfirmLoginEvent
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent
import com.Renrivo.android.slitte.events.OnLoggedInEvent
import com.Renrivo.android.slitte.events.OnNFCCardRecognitionEvent
import com.Renrivo.android.slitte.events.OnNetworkChangeEvent
import com.Renrivo.android.slitte.events.OnProCardEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.service.AudioStreamService
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.Renrivo.android.slitte.util.ChaynsCallLogger
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.call.ChaynsARFactory
import com.Renrivo.android.slitte.web.call.ChaynsAudioFactory
import com.Renrivo.android.slitte.web.call.ChaynsBleDevicesFactory
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactory
import com.Renrivo.android.slitte.web.call.ChaynsCompassFactory
import com.Renrivo.android.slitte.web.call.ChaynsDataFactory
import com.Renrivo.android.slitte.web.call.ChaynsDeviceFactory
import com.Renrivo.android.slitte.web.call.ChaynsDialogFactory
import com.Renrivo.android.slitte.web.call.ChaynsGeoLocationFactory
import com.Renrivo.android.slitte.web.call.ChaynsLoginFactory
import com.Renrivo.android.slitte.web.call.ChaynsNFCFactory
import com.Renrivo.android.slitte.web.call.ChaynsNetworkFactory
import com.Renrivo.android.slitte.web.call.ChaynsPaymentFactory
import com.Renrivo.android.slitte.web.call.ChaynsQRCodeFactory
import com.Renrivo.android.slitte.web.call.ChaynsTappFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.squareup.otto.Subscribe
import com.tobit.javaLogger.Log
import com.tobit.labs.ride.ExternalRideManager
import com.tobit.loggerInterface.LogData
import com.tobit.loggerInterface.LogstashData

import java.net.URI
import java.net.URISyntaxException

import kotlin.reflect.KFunction

class ChaynsLocationWebView : BaseChaynsWebView {
    /**
     * Created in the constructor before any factory, because every factory receives this instance;
     * accessing it earlier throws.
     */
    lateinit var chaynsWebView: IChaynsWebView
    private lateinit var chaynsCalls: ChaynsCalls
    lateinit var chaynsCallInterface: ChaynsCallInterface

    var initUrl: String? = null

    /**
     * Holds only the callback of the last `setActionCallback` call with action type MAIL; callers
     * outside the class can read it but not assign it.
     */
    var mailActionCallback: Callback<Map<String, Any>>? = null
        private set

    var isLogin = false
    var hasInitiateFacebookConnect: Boolean = false

    /**
     * Starts as an empty `Tab`. `updateHistory` overwrites its url on every history update, and
     * `onNetworkChangeEvent` reloads that url when the network comes back.
     */
    private var lastTab: Tab? = Tab()
    /**
     * Compared in `updateHistory`: when the new url equals it, nothing is written to preferences.
     */
    var lastUpdateUrl: String? = null
    var isSmartClient = false

    /**
     * Every `loadUrl` overload that takes a url clears this flag (and logs) once the page is a
     * smart client, so it marks exactly one pending reload.
     */
    var wasTokenExpired = false

    val isNFCRecognitionOn: Boolean
        get() = chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION)

    val isNFCRfidCallbackOn: Boolean
        get() = chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID)

    var siteId: String? = null

    /**
     * Checks the same callback key as `isNFCRfidCallbackOn`.
     */
    fun isNFCEnabled(): Boolean = chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID)

    /**
     * Constructor
     * @param context Containing Activity
     */
    constructor(context: Context) : super(context) {
        // Binds the base `WebView` settings object once so that the configuration below writes to
        // it directly.
        val settings = settings

        settings.javaScriptEnabled = true
        var userAgentString = settings.userAgentString

        val resources = SlitteApp.appContext!!.resources
        val locationId = resources.getInteger(R.integer.locationid)
        val siteID = SlitteApp.siteID

        // A value of -1 means no version is known, and then no `hms/` token is added.
        val hmsVersionCode = SlitteApp.huaweiServicesVersionCode
        if (hmsVersionCode != -1) {
            userAgentString = "$userAgentString hms/"
            userAgentString += hmsVersionCode
        }

        // The token built here is appended after the platform user agent and any services token.
        // Example: with version code 5, location 7 and site "abc", the string ends in "mychayns/5
        // (Web; 7; abc)". Debug and matching build types then add " internal".
        userAgentString = "$userAgentString mychayns/${BuildConfig.VERSION_CODE} (Web; $locationId; $siteID)"
        if (BuildConfig.BUILD_TYPE.contains("hockeyapp") || BuildConfig.BUILD_TYPE.contains("debug")) {
            userAgentString = "$userAgentString internal"
        }

        settings.userAgentString = userAgentString
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        settings.useWideViewPort = false
        settings.loadWithOverviewMode = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportMultipleWindows(false)
        settings.javaScriptCanOpenWindowsAutomatically = false
        // Pages served over https cannot load http sub-resources.
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

        settings.setGeolocationEnabled(true)
        // The database path is built under the app's files directory from the package name.
        settings.setGeolocationDatabasePath(context.filesDir.path + "/data/" + context.packageName + "/databases/")
        settings.domStorageEnabled = true
        settings.textZoom = 100

        // The context must be an `Activity`; any other context makes this cast throw during
        // construction.
        val activity = context as Activity
        // `chaynsWebView` has to exist before the factory lists below are built, because each
        // factory is created with it.
        chaynsWebView = ChaynsCallsImpl(this, activity, tag as Tab?, null)
        val calls = ChaynsCalls(ChaynsCallLogger())
        // General calls are registered without a type, and payment calls under
        // `CallTypes.Payment`. Both map call ids to functions.
        calls.addCalls(initGeneralFactories())
        calls.addCalls(initPaymentFactories(), CallTypes.Payment)
        chaynsCalls = calls

        // The comparison with `true` treats a null setting as off. When it is on, each scanned
        // code goes to `forwardChaynsCode`, and the handler assumes the code is non-null.
        if (SlitteApp.isEnableSlidingQrScanner == true) {
            chaynsWebView.setCallback(ChaynsWebViewCallback.QR_CODE) { code ->
                ChaynsCodesHelper.forwardChaynsCode(context, chaynsWebView, code!!)
            }
        }

        // Built last, because it needs the finished `chaynsCalls` map and `chaynsWebView`.
        chaynsCallInterface = ChaynsCallInterface(chaynsWebView, chaynsCalls, ChaynsCallLogger(), ChaynsCallInterface.Environment.ChaynsAppLocation)

        //Register EventBus
        try {
            // Only the main bus is registered here; the notification bus is first registered in
            // `onResume`. Any failure is only logged, so construction continues.
            EventBus.getInstance().register(this)
        } catch (ex: Exception) {
            Log.v(TAG, "Eventbus registration in constructor", LogData().add("ex_message", ex.message))
        }

        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * A `SlitteActivity.MyWebViewClient` gets a history callback that routes each reported url
     * into `updateHistory`. Any other client is installed unchanged.
     */
    override fun setWebViewClient(client: WebViewClient) {
        super.setWebViewClient(client)

        if (client is SlitteActivity.MyWebViewClient) {
            client.setUpdateHistoryCallback { url -> updateHistory(url) }
        }
    }

    /**
     * Saves the latest url under `PREF_LAST_POSITION` in the preferences of the current `siteId`,
     * which `checkLastPosition` later reads. Without a `siteId` nothing is stored.
     */
    private fun updateHistory(url: String) {
        Log.v(TAG, "update_history", LogData().add("url", url))

        var editor: SharedPreferences.Editor? = null
        try {
            println("update_history $url")
            // The tab url is updated before the duplicate check, so a network reconnect always
            // reloads the newest url, even when preferences are not rewritten.
            lastTab?.url = url

            if (lastUpdateUrl == url)
                return

            val preferences = getPreferences(siteId) ?: return
            editor = preferences.edit()
            editor.putString(PREF_LAST_POSITION, url)
        } finally {
            // Runs on every exit path. It applies only when an editor was created, so the early
            // returns write nothing.
            editor?.apply()
        }
    }

    /**
     * loadUrl
     *
     * @param url String that shall be loaded
     */
    override fun loadUrl(url: String) {
        // This overload only corrects the url and adds no color-mode parameter. The network
        // reconnect path in `onNetworkChangeEvent` uses it.
        super.loadUrl(SlitteURLHelper.checkAndCorrectUrl(url))
    }

    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {

        if (isSmartClient && wasTokenExpired) {
            wasTokenExpired = false

            Log.i(TAG, "Reload SmartClient after token expired.",
                    LogstashData().setPersonId(LoginManager.getInstance().currentPersonId ?: "null")
            )
        }

        // Headers pass through unchanged; only the url gets the trailing-slash trim and the
        // color-mode parameter.
        super.loadUrl(getUrlWithAdditionalParams(url), additionalHttpHeaders)
    }

    /**
     * Site-aware load. `siteId` is stored first because `checkLastPosition` and the later
     * `updateHistory` calls read it. Unless forced, the saved last position may replace `url`. An
     * empty result loads nothing, and `initUrl` records only the first non-empty url.
     */
    fun loadUrl(url: String, siteId: String?, forceIgnoreLastPosition: Boolean) {
        var loadUrl = url
        this.siteId = siteId

        if (!forceIgnoreLastPosition) {
            // The saved position is checked against the bare `url`, and the color-mode parameter
            // is added afterwards at load time.
            loadUrl = checkLastPosition(url)
        }

        if (!TextUtils.isEmpty(loadUrl)) {

            if (TextUtils.isEmpty(initUrl)) {
                initUrl = loadUrl
            }

            if (isSmartClient && wasTokenExpired) {
                wasTokenExpired = false
                Log.i(TAG, "Reload SmartClient after token expired.")
            }

            super.loadUrl(getUrlWithAdditionalParams(loadUrl))
        }
    }

    /**
     * Unlike the overload above, this one adds the parameters before the last-position check. The
     * comparison therefore uses the parameterised url, a returned saved url is loaded as stored,
     * and `initUrl` keeps the caller's original `url`.
     */
    fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>, siteId: String?, forceIgnoreLastPosition: Boolean) {
        this.siteId = siteId

        var loadUrl = getUrlWithAdditionalParams(url)

        if (!forceIgnoreLastPosition) {
            loadUrl = checkLastPosition(loadUrl)
        }

        if (!TextUtils.isEmpty(loadUrl)) {

            if (TextUtils.isEmpty(initUrl)) {
                initUrl = url
            }

            if (isSmartClient && wasTokenExpired) {
                wasTokenExpired = false
                Log.i(TAG, "Reload SmartClient after token expired.")
            }

            super.loadUrl(loadUrl, additionalHttpHeaders)
        }
    }

    fun getUrlWithAdditionalParams(url: String): String {
        var trimmedUrl = url
        if (trimmedUrl.endsWith("/")) {
            trimmedUrl = trimmedUrl.dropLast(1)
        }

        val darkMode = SlitteActivity.getInstance()?.locationColorMode == ColorManager.MODE.DARK || SlitteApp.isDarkModeOn(SlitteActivity.getInstance())

        return SlitteURLHelper.checkAndCorrectUrl(trimmedUrl, "deviceColorMode=${if (darkMode) 1 else 0}", null)
    }

    private fun checkLastPosition(url: String): String {
        try {
            if (siteId == null)
                return url
            // The app-wide switch defaults to off, so no saved position is used until it is
            // enabled.
            if (!Preferences.getPreference(SlitteApp.appContext, "PREF_SAVE_LAST_SITE_POSITION_1", false))
                return url

            val preferences = getPreferences(siteId) ?: return url
            val savedUrl = preferences.getString(PREF_LAST_POSITION, null)
            if (savedUrl != null) {
                Log.v(TAG, "check_last_position $url")
                if (savedUrl == url) {
                    return url
                }

                val savedUri = Uri.parse(savedUrl)
                val paramUri = Uri.parse(url)

                // A null authority never matches, so relative or malformed saved urls are ignored.
                if (savedUri.authority != null && savedUri.authority == paramUri.authority) {
                    return savedUrl
                }
            }
        } catch (e: Exception) {
        }

        return url
    }

    /**
     * Each site gets its own private preferences file named after its `siteId`, and a null id
     * yields no file.
     */
    private fun getPreferences(siteId: String?): SharedPreferences? {
        return if (siteId == null) {
            null
        } else context.getSharedPreferences("ChaynsLocationWebView_$siteId", Context.MODE_PRIVATE)

    }

    /**
     * destroy
     */
    override fun destroy() {
        // Callbacks are removed before unregistering, so bus events that are still arriving find
        // nothing to call.
        chaynsWebView.removeCallbacks()
        try {

            //Unregister Eventbus
            EventBus.getInstance().unregister(this)
            // Called without a state argument here, unlike the "onFocus" and "onLeave" calls in
            // `handleVisibilityChanged`.
            chaynsWebView.tappVisibilityChanged()
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.v(TAG, "destroy", LogData().add("ex_message", ex.message))
        }

        // Runs even when unregistering failed, because the exception is caught above.
        super.destroy()
    }

    /**
     * Each factory's `initFactory` map is merged into one. With `+`, a duplicate call id keeps the
     * entry of the factory later in the list, so the order of this list decides conflicts.
     */
    private fun initGeneralFactories(): Map<Int, KFunction<*>> =
            listOf(
                    ChaynsARFactory(chaynsWebView),
                    ChaynsCompassFactory(chaynsWebView),
                    ChaynsAudioFactory(chaynsWebView),
                    ChaynsBluetoothFactory(chaynsWebView),
                    ChaynsDataFactory(chaynsWebView),
                    ChaynsDeviceFactory(chaynsWebView),
                    ChaynsLoginFactory(chaynsWebView),
                    ChaynsNetworkFactory(chaynsWebView),
                    ChaynsQRCodeFactory(chaynsWebView),
                    ChaynsTappFactory(chaynsWebView),
                    ChaynsUIActionFactory(chaynsWebView),
                    ChaynsNFCFactory(chaynsWebView),
                    ChaynsDialogFactory(chaynsWebView),
                    ChaynsGeoLocationFactory(chaynsWebView),
                    ChaynsBleDevicesFactory(chaynsWebView),
                    ChaynsUIFactory(chaynsWebView, ChaynsUIFactory.WebviewType.CHAYNSLOCATION_WEBVIEW)
            ).fold(mapOf()) { acc, call -> acc + call.initFactory() }

    private fun initPaymentFactories(): Map<Int, KFunction<*>> =
            listOf(
                    ChaynsPaymentFactory(chaynsWebView)
            ).fold(mapOf()) { acc, call -> acc + call.initFactory() }

    /**
     * Both buses are unregistered while paused, so no events reach this view until `onResume`.
     */
    override fun onPause() {
        super.onPause()

        try {
            // onResume registers both buses again.
            EventBus.getInstance().unregister(this)
            EventBus.getNotificationInstance().unregister(this)
        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.v(TAG, "onPause", LogData().add("ex_message", ex.message))
        }

        // In this app mode, the ride manager for this context is torn down on every pause.
        if (SlitteApp.isChaynsApp) {
            ExternalRideManager.get(context).destroy()
        }
    }

    override fun onResume() {
        super.onResume()

        try {
            EventBus.getInstance().register(this)
            EventBus.getNotificationInstance().register(this)

        } catch (ex: Exception) {
            ex.printStackTrace()
            Log.v(TAG, "onResume", LogData().add("ex_message", ex.message))
        }

        // A stream that plays is not toggled off, but the Wi-Fi-only rule may still stop it.
        if (Preferences.getPreference(SlitteApp.appContext, "PREF_AUDIO_PLAY_ON_START", false)) {
            // Otherwise `handleAudioStream` starts the stream, since no stream is playing at this
            // point.
            if (SlitteApp.isPlayStream) checkAudioButtonState() else handleAudioStream()
        }
    }

    /**
     * Single use: the confirm-login callback is answered once with the event's state and token,
     * where a missing token becomes an empty string, and is then removed.
     */
    @Subscribe
    fun onConfirmLoginEvent(event: OnConfirmLoginEvent) {
        //Only make changes if there was a preceeding TobitLoginCall
        if (!chaynsWebView.hasCallback(ChaynsWebViewCallback.RECONFIRMLOGIN))
            return

        val loginResult = TobitLoginResponse(event.state, event.accessToken ?: "")
        chaynsWebView.getCallback(ChaynsWebViewCallback.RECONFIRMLOGIN)?.callback(loginResult)
        chaynsWebView.removeCallback(ChaynsWebViewCallback.RECONFIRMLOGIN)
    }

    /**
     * On reconnect, the last history url is reloaded and the error header is hidden; on disconnect
     * the header is shown. Any network listener the page registered receives the raw response
     * either way and stays registered.
     */
    @Subscribe
    fun onNetworkChangeEvent(_event: OnNetworkChangeEvent) {
        if (_event.response.isConnected) {
            lastTab?.url?.let { loadUrl(it) }

            SlitteActivity.getInstance()?.showHideErrorHeader(false)
        } else {
            SlitteActivity.getInstance()?.showHideErrorHeader(true)
        }

        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NETWORK_LISTENER)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.NETWORK_LISTENER)!!.callback(_event.response)
        }
    }


    /**
     * checkAudioButtonState
     */
    private fun checkAudioButtonState(): Boolean {

        // When the connectivity service or the Wi-Fi info is unavailable, `wifi` is null and the
        // Wi-Fi-only rule below is skipped.
        val cm = SlitteActivity.getInstance()?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val wifi = cm?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
        if (TextUtils.isEmpty(SettingsManager.getINSTANCE(context).streamURL)) {
            return false
        }

        if (Preferences.getPreference(SlitteApp.appContext, "PREF_AUDIO_ONLY_ON_WIFI", false) && wifi != null && !wifi.isConnected) {
            if (SlitteApp.isPlayStream) {
                val serviceIntent = Intent(SlitteApp.appContext, AudioStreamService::class.java)
                serviceIntent.action = "com.Renrivo.android.slitte.STOP_STREAM"
                SlitteApp.appContext?.startServiceIntent(serviceIntent)

                SingletonServiceManager.setAudioStreamService(true)
            }
            return false
        }

        return true
    }

    /**
     * Toggles the stream: it sends STOP when a stream is playing and START otherwise, always with
     * the configured url. It returns early when `checkAudioButtonState` forbids playback.
     */
    private fun handleAudioStream() {
        Log.v(TAG, "handleAudioStream")

        if (!checkAudioButtonState())
            return

        val streamUrl = SettingsManager.getINSTANCE(context).streamURL
        if (TextUtils.isEmpty(streamUrl))
            return

        val serviceIntent = Intent(SlitteApp.appContext, AudioStreamService::class.java)

        if (SlitteApp.isPlayStream) {
            serviceIntent.action = "com.Renrivo.android.slitte.STOP_STREAM"
        } else {
            serviceIntent.action = "com.Renrivo.android.slitte.START_STREAM"
        }
        serviceIntent.putExtra("INTENT_EXTRA_STREAM_URL", streamUrl)

        try {
            SlitteApp.appContext?.startServiceIntent(serviceIntent)

            // Recorded only after the intent was sent without an exception; a failure is logged
            // instead.
            SingletonServiceManager.setAudioStreamService(true)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, "handleAudioStream", LogData().add("ex_message", e.message))
        }

    }

    /**
     * Wraps a raw code and optional position into a scan response and passes it to the general
     * overload.
     */
    fun fireQRCodeResult(qrCode: String?, geoLocation: RequestGeoLocationCall.GeoLocation?) {
        fireQRCodeResult(QRScanCall.QRScanCallResponse(qrCode, geoLocation,  0))
    }

    /**
     * Delivers a scan result in priority order: an open web dialog first, then this page's
     * advanced callback (removed after one use), then its plain QR callback (which stays
     * registered). If none exists, the result is only logged. Both page paths close the sliding
     * scanner.
     */
    fun fireQRCodeResult(result: Any) {
        val webDialogWrapper = WebDialogWrapper.getInstance()
        if (webDialogWrapper?.executeCallbackAndCloseScanner(ChaynsWebViewCallback.QR_CODE_ADVANCED, result) == true) {
            return
        }

        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)!!.callback(result)
            Log.i("ExecuteQrEvent", "Callback to web", LogData().add("message", "LocationWebView. QR_CODE_ADVANCED"))

            SlitteActivity.getInstance()?.closeSlidingQRScanner()

            chaynsWebView.removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)
        } else if (chaynsWebView.hasCallback(ChaynsWebViewCallback.QR_CODE)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.QR_CODE)!!.callback(result)
            Log.i("ExecuteQrEvent", "Callback to web", LogData().add("message", "LocationWebView. QR_CODE"))

            SlitteActivity.getInstance()?.closeSlidingQRScanner()
        } else {
            Log.i("ExecuteQrEvent", "Callback to web", LogData().add("message", "LocationWebView. No callback registered"))
        }
    }

    /**
     * The page's recognition callback receives every event. A pending silent-disconnect callback
     * is handed to the app-level tapp registry only when the card disconnects, and it is cleared
     * so that this happens once. Every other event removes the tapp callbacks of this view's tab.
     */
    @Subscribe
    fun onNFCCardRecognitionEvent(event: OnNFCCardRecognitionEvent) {
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RECOGNITION)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_RECOGNITION)!!.callback(event)
        }

        if (chaynsWebView.nfcSilentDisconnectCallback != null && !event.isConnected) {
            val tab = tag
            // Nothing is registered or removed unless the view's tag is a `Tab`, because its
            // `tappID` is the key.
            if (tab is Tab) {
                SlitteApp.addTappCallback(tab.tappID, chaynsWebView.nfcSilentDisconnectCallback!!)
                chaynsWebView.nfcSilentDisconnectCallback = null
            }
        } else {
            val tab = tag
            if (tab is Tab) {
                SlitteApp.removeTappCallbacks(tab.tappID)
            }
        }

    }

    @Subscribe
    fun onProCard(_event: OnProCardEvent) {
        Log.v(TAG, "onProCard")

        if (chaynsWebView.activity == null) {
            return
        }
        // The callback check runs inside the posted block, so whether the RFID callback exists is
        // decided when it runs on the UI thread, not when the event arrives.
        chaynsWebView.activity.runOnUiThread {
            if (chaynsWebView.hasCallback(ChaynsWebViewCallback.NFC_RFID)) {
                chaynsWebView.getCallback(ChaynsWebViewCallback.NFC_RFID)!!.callback(_event.rfid)
            }
        }
    }

    /**
     * Forwards the value to the page's close-internal callback if it exists, and leaves that
     * callback registered.
     */
    fun closeInternalFired(_object: String?) {
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.CLOSE_INTERNAL)) {
            chaynsWebView.getCallback(ChaynsWebViewCallback.CLOSE_INTERNAL)!!.callback(_object)
        }
    }

    /**
     * Same forwarding as `closeInternalFired`, for the communication-view callback, which also
     * stays registered.
     */
    fun closeCommunicationViewFired(_object: String?) {
        if (chaynsWebView.hasCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW)) {
            val callback = chaynsWebView.getCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW)
            callback?.callback(_object)
        }
    }


    /**
     * Implementation Eventbus Event: OnLoggedIn
     */
    @Subscribe
    fun onLoggedInEvent(_event: OnLoggedInEvent) {
        // Single use: the pending login callback gets a success response with the current token
        // and is then removed. If the token is null, the `!!` throws, the exception is only logged
        // and the callback stays registered.
        if (chaynsWebView.getCallback(ChaynsWebViewCallback.LOGIN) != null) {
            try {
                val loginResult = TobitLoginResponse(TobitLoginCall.STATES.SUCCESS, LoginManager.getInstance().currentToken!!)
                chaynsWebView.getCallback(ChaynsWebViewCallback.LOGIN)!!.callback(loginResult)
                chaynsWebView.removeCallback(ChaynsWebViewCallback.LOGIN)
            } catch (ex: Exception) {
                Log.v(TAG, ex)
            }

        }

        // Only successful or existing logins update the page's access token and may finish a
        // pending connect started through `hasInitiateFacebookConnect`.
        if (_event.loginState == TobitLoginCall.STATES.SUCCESS || _event.loginState == TobitLoginCall.STATES.ALREADY_LOGGED_IN) {
            if (chaynsWebView.activity != null) {
                chaynsWebView.activity.runOnUiThread { chaynsWebView.checkAccessTokenChange() }
            }

            if (hasInitiateFacebookConnect && chaynsWebView.activity != null) {
                chaynsWebView.activity.runOnUiThread {
                    var dataJSON = ""
                    var name: String? = LoginManager.getInstance().fbid
                    // Builds three double-quoted values separated by commas. Example: id "12" and
                    // name "Ann" give "12","Ann","0" and lead to
                    // `facebookLogin('"12","Ann","0"')`. A null name is written as "null" by the
                    // string template.
                    dataJSON += "\"" + (name ?: "") + "\""
                    name = LoginManager.getInstance().currentName
                    // the data is passed inside a single-quoted JS string literal
                    name = name?.replace("\"", "\\\"")?.replace("'", "\\'")?.trim { it <= ' ' }
                    dataJSON += ",\"$name\""
                    dataJSON += ",\"0\""

                    evaluateJavascript("facebookLogin('$dataJSON')", null)
                    // Cleared after the script call, so each initiated connect is answered only
                    // once.
                    hasInitiateFacebookConnect = false
                }
            }
        }
    }

    /**
     * Single use: on the UI thread the file chooser callback receives the upload response, and
     * then the callback and the upload server url are both cleared.
     */
    @Subscribe
    fun onFileUploadResultEvent(event: OnFileUploadResultEvent) {
        chaynsWebView.activity.runOnUiThread {
            if (!chaynsWebView.hasCallback(ChaynsWebViewCallback.FILE_CHOOSER)) {
                return@runOnUiThread
            }
            chaynsWebView.getCallback(ChaynsWebViewCallback.FILE_CHOOSER)!!.callback(event.response)
            chaynsWebView.removeCallback(ChaynsWebViewCallback.FILE_CHOOSER)
            chaynsWebView.fileUploadServerUrl = null
        }
    }

    /**
     * Event outgoing from Websitecontent, if user tries to scroll
     *
     * @param deltaX        The amount of horizontal over-scroll. Negative values result from
     * over-scrolling the left edge and positive values result from over-scrolling the right edge.
     * @param deltaY        The amount of vertical over-scroll. Negative values result from
     * over-scrolling the top edge and positive values result from over-scrolling the bottom edge.
     * @param scrollX       Current X scroll value in pixels before applying deltaX
     * @param scrollY       Current Y scroll value in pixels before applying deltaY
     * @param scrollRangeX  The X range of content available to scroll
     * @param scrollRangeY  The Y range of content available to scroll
     * @param maxOverScrollX
     * @param maxOverScrollY
     * @param isTouchEvent  true if this scroll operation is the result of a touch event.
     */
    override fun overScrollBy(deltaX: Int, deltaY: Int, scrollX: Int, scrollY: Int, scrollRangeX: Int, scrollRangeY: Int, maxOverScrollX: Int, maxOverScrollY: Int, isTouchEvent: Boolean): Boolean {
        // The chrome client can only be queried when the installed WebView supports this feature;
        // otherwise overscroll is always passed on.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.GET_WEB_CHROME_CLIENT)) {
            val chromeClient = WebViewCompat.getWebChromeClient(this)

            if (chromeClient is SlitteActivity.ChaynsLocationWebChromeClient) {
                if (chromeClient.isFullscreen) {
                    // Matches an upward overscroll that exactly cancels the current offset and is
                    // larger than 1 pixel. Example: `scrollY` 5 and `deltaY` -5 is ignored, while
                    // `deltaY` -1 is passed on.
                    if (deltaY == -scrollY && deltaY < -1) {
                        // In fullscreen mode, ignore an overscroll at the top edge
                        return false
                    }
                }
            }
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent)
    }

    /**
     * Both the window and the view visibility callbacks feed `handleVisibilityChanged`, so one
     * change can report the same state more than once.
     */
    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)

        handleVisibilityChanged(visibility)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)

        handleVisibilityChanged(visibility)
    }

    /**
     * Tells the tapp "onFocus" only when the view is really shown, meaning it and all its
     * ancestors are visible; otherwise VISIBLE is ignored. INVISIBLE and GONE report "onLeave".
     * Exceptions are logged and not rethrown.
     */
    private fun handleVisibilityChanged(visibility: Int) {
        try {
            when (visibility) {

                View.VISIBLE -> {
                    if (!isShown) {
                        return
                    }

                    chaynsWebView.tappVisibilityChanged("onFocus")
                }

                View.INVISIBLE,
                View.GONE -> {
                    chaynsWebView.tappVisibilityChanged("onLeave")
                }
            }

        } catch (ex: Exception) {
            Log.v(TAG, ex)
        }

    }

    /**
     * Goes back to the nearest history entry whose url differs from the current url without its
     * query. It returns false when there is no history, an about:blank entry is reached first,
     * every earlier entry matches, or an exception occurs (such as an unparsable url).
     */
    @JvmOverloads
    fun tryGoBack(isSinglePageApp: Boolean = false): Boolean {
        var wentBack: Boolean
        try {
            if (canGoBack()) {

                val backForwardList = copyBackForwardList()

                val currentIndex = backForwardList.currentIndex
                val currentUrl = backForwardList.getItemAtIndex(currentIndex).url

                var goBackOrForwardTo: Int? = null
                // Example: history [A, B, B?q=1] with index 2. The current url without its query
                // is B, so i=1 (B) is skipped and i=2 (A) is chosen. The view then goes back 2
                // steps.
                for (i in 1..backForwardList.currentIndex) {
                    val historyItem = backForwardList.getItemAtIndex(currentIndex - i)
                    val oldUrl = historyItem.url
                    if (oldUrl
                            == getUrlWithoutParameters(currentUrl)) {
                        continue
                    }

                    // about:blank in the history, don't go back
                    if (!TextUtils.isEmpty(historyItem.url) && historyItem.url
                            == "about:blank") {
                        return false
                    }

                    // stopping traversing history
                    goBackOrForwardTo = i
                    break
                }

                // every item in history is equal to the current url, no need to go back
                if (goBackOrForwardTo == null) {
                    return false
                }

                goBackOrForward(goBackOrForwardTo * -1)

                // No new page was navigated to, reload the current page.
                if (currentIndex == goBackOrForwardTo) {
                    if (!isSinglePageApp) {
                        Handler(Looper.getMainLooper()).postDelayed({
                            val currentItem = copyBackForwardList().currentItem ?: return@postDelayed
                            if (currentUrl == currentItem.url) {
                                reload()
                            }

                        }, 100)
                    }
                }

                wentBack = true
            } else {
                wentBack = false
            }
        } catch (ex: Exception) {
            Log.v(TAG, ex)
            wentBack = false
        }

        return wentBack
    }

    @Throws(URISyntaxException::class)
    private fun getUrlWithoutParameters(url: String): String {
        val uri = URI(url)
        return URI(uri.scheme, uri.authority, uri.path, null, uri.fragment).toString()
    }

    /**
     * Prepares the codes API for this page. `setDOMReady` below makes the same call.
     */
    fun injectChaynsCodeAPI() {
        ChaynsCodesHelper.prepareCodesAPI(context, chaynsWebView)
    }

    fun setDOMReady() {
        ChaynsCodesHelper.prepareCodesAPI(context, chaynsWebView)
    }

    /**
     * Only the MAIL action type is stored, replacing any earlier mail callback; all other action
     * types are ignored.
     */
    override fun setActionCallback(callback: Callback<Map<String, Any>>, actionType: SetActionCallbackCall.ActionTypes) {
        if (actionType == SetActionCallbackCall.ActionTypes.MAIL) {
            mailActionCallback = callback
        }
    }

    companion object {
        private val TAG = ChaynsLocationWebView::class.java.name
        /**
         * The key under which `updateHistory` saves the last url and `checkLastPosition` reads it,
         * inside each site's own preferences file.
         */
        private const val PREF_LAST_POSITION = "last_position"
    }
}
