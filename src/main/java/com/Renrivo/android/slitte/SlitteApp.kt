/*
 * Holds the app-wide state and helpers for the Android app: process start-up, reactions to the
 * whole process moving between foreground and background, and a large companion object of static
 * getters and utilities that other classes read. onCreate sets appContext first, and most
 * companion members depend on it through non-null assertions, so they must not be called before
 * onCreate. The process lifecycle observer drives token renewal, socket handling, badge refreshes
 * and push re-registration through SlitteActivity and LoginManager. The companion object also
 * keeps per-tapp callback and URL-parameter strings, server maps and widget lists, and stores the
 * ones that must survive a restart as JSON in preferences.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Browser
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.webkit.URLUtil
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import coil.ComponentRegistry
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.decode.SvgDecoder
import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.extensions.getInstallerPackageNameNew
import com.Renrivo.android.helpers.DisplayHelper
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.grpc.PageManager
import com.Renrivo.android.slitte.hotcards.HotCardsWebSocketManager
import com.Renrivo.android.slitte.manager.isSamePerson
import com.Renrivo.android.slitte.manager.LoggingManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.SubTappManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.scanner.views.CameraPreview
import com.Renrivo.android.slitte.service.HuaweiMessageService
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.util.ByteArrayFetcher
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.Renrivo.android.slitte.widgets.appwidget.AppWidgetDetails
import com.Renrivo.android.utils.thread.TaskExecutor
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tobit.javaLogger.Log
import com.tobit.loggerInterface.LogData
import com.tobit.loggerInterface.LogstashData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import java.util.UUID

/**
 * Application subclass that is also the process-lifecycle observer, a Google API client listener
 * and Coil's image loader factory, so Coil builds its shared loader from newImageLoader.
 */
class SlitteApp : Application(), GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener,
    LifecycleObserver, ImageLoaderFactory {

    /**
     * Runs once per process. A Unity player process only sets up logging and returns early, so
     * none of the other start-up work happens there.
     */
    override fun onCreate() {
        Log.v(TAG, "onCreate")
        super.onCreate()
        // Set before anything else, because nearly every companion helper dereferences appContext.
        appContext = applicationContext
        // Marks the first ON_START after process creation, which onAppForegrounded handles
        // differently from later returns to the foreground.
        m_isAppStart = true

        // The check reads the process name through getProcessName, which needs appContext to be
        // set on the line above.
        if (isUnityProcess()) {
            LoggingManager.getINSTANCE(applicationContext)
            return
        }

        // Read only when a context exists. A null package simply skips the safe-browsing allowlist
        // setup further down.
        val webViewPackage = appContext?.let { WebViewCompat.getCurrentWebViewPackage(it) }

        // observe the process lifecycle
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        // check Google Play Services
        checkGooglePlayAvailability()

        // First call only reports. The data is cleared next, and only then does the second call
        // store the new version and language, so an interrupted clear runs again on the next
        // start.
        if (hasEnvironmentChanged(false)) {
            MyChaynsPushManager.getINSTANCE().clearChaynsPushDatas()
            clearCache()
            resetTimeStamps()
            hasEnvironmentChanged(true)
        }

        // Creates a random device ID once and keeps it in preferences, so the same value survives
        // later starts.
        if (!Preferences.exists(applicationContext, PREF_BLE_SCAN_UNIQUE_DEVICE_ID)) {
            Preferences.setPreference(
                applicationContext,
                PREF_BLE_SCAN_UNIQUE_DEVICE_ID,
                UUID.randomUUID().toString()
            )
        }

        // Builds the location-services client and registers this app for both callbacks, which are
        // empty overrides below. The client is exposed read-only through googleApiClient.
        googleApiClient = GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()

        webViewPackage?.let {

            try {
                // longVersionCode exists only from API 28 (P). Below that the version check is
                // skipped and only feature support decides. On P and later the WebView version
                // must exceed minWebViewVersionForSafeBrowsing.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.P || webViewPackage.longVersionCode > minWebViewVersionForSafeBrowsing) &&
                    WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ALLOWLIST)
                ) {
                    val allowlist = mutableSetOf("static-cdn.example", "app-platform.example", "vendor.example", "bootstrapcdn.com",
                        "images.example", "images-cloud.example", "stripe.com", "stripe.network", "mail-server.example")
                    // Passing null as the callback means the result of setting the allowlist is
                    // not observed.
                    WebViewCompat.setSafeBrowsingAllowlist(allowlist, null)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "setSafeBrowsingAllowlist exception")
            }
        }

        CameraPreview.resetPermanentMode(this)

        isGooglePlayServicesAvailable()
        try {
            isGooglePlayServicesAvailable()
        } catch (exception: Exception) {
            Log.d(TAG, exception, "No ADM")
        } catch (noClassDefFoundError: NoClassDefFoundError) {
            Log.d(TAG, noClassDefFoundError, "No ADM")
        }

        // Logs the installer package name, or null when it cannot be read, so the installation
        // source shows up in the logs.
        val data = LogstashData()
        Log.i(
            TAG,
            "Store Package Name",
            data.add("Source Name", storePackageName)
        )

        // Loads the saved widget list from its JSON preference into the in-memory list. An empty
        // list is used when nothing is stored.
        appWidgetArray = appWidgetListPref

        // The site's settings, tapps and sub tapps, read by the screens of both variants.
        SettingsManager.getINSTANCE(this).fetchSettings()
        // Both managers are singletons, so these fetches fill shared state that the screens read
        // later.
        TabManager.getINSTANCE().fetchTapps()
        SubTappManager.getINSTANCE().fetchSubTapps()
    }

    /**
     * With changeFlag false this only reports; with true it also stores the current version and
     * language. onCreate checks first, clears data, and only then stores. If the process dies
     * mid-way, the clearing runs again on the next start. The result is true when the stored
     * version is missing or below the current version code, when no language is stored, or when
     * the display language differs. If the language matches, the version check alone decides.
     */
    private fun hasEnvironmentChanged(changeFlag: Boolean): Boolean {
        // Uses this Application as the context for the preference reads and writes.
        val context = this
        val oldAppVersion = Preferences.getPreference(context, "PREF_OLD_APP_VERSION", -1)
        // A stored value of -1 means no version was saved yet, and this also counts as a change.
        // Example: stored 120, current 121 gives true; stored 121, current 121 gives false.
        val versionHasChanged = BuildConfig.VERSION_CODE > oldAppVersion || oldAppVersion == -1
        val currentLanguage = Locale.getDefault().displayLanguage
        var languageHasChanged = true
        val oldLanguage = Preferences.getPreference(context, "PREF_OLD_APP_LANGUAGE", null)
        if (null != oldLanguage && oldLanguage == currentLanguage) {
            languageHasChanged = versionHasChanged
        }

        if (languageHasChanged && changeFlag) {
            Preferences.setPreference(context, "PREF_OLD_APP_VERSION", BuildConfig.VERSION_CODE)
            Preferences.setPreference(context, "PREF_OLD_APP_LANGUAGE", currentLanguage)
        }
        return languageHasChanged
    }

    /**
     * Called on the process ON_STOP, when no activity of the app is visible any longer, not when a
     * single activity stops.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onAppBackgrounded() {
        Log.d(TAG, "SlitteApp in background")
        // isAppFromBackground also writes its value to preferences, so the flag is kept across a
        // restart.
        isAppForeground = false
        isAppFromBackground = true
        // Flushes buffered log entries while the process is still running in the background.
        Log.flush()
        // Token renewal stops while the app is in the background. onAppForegrounded restarts it on
        // a later return if the user is logged in.
        LoginManager.getInstance().stopRenewLoop()
        if (isChaynsApp) {
            val activity = SlitteActivity.getInstance()
            activity?.closeBadgesSocket()
            HotCardsWebSocketManager.getInstance().closeWebSocketConnection(null)
            if (activity != null) {
                activity.showHideErrorHeader(!NetworkUtils.isNetworkAvailable())

                // Compares the current same-person state with the value last stored. A difference
                // triggers a push-registration request through SlitteDataService on a worker
                // thread.
                val isSamePerson = activity.isSamePerson()
                val oldIsSamePerson = Preferences.getPreference(
                    activity,
                    "PREF_INTERSOM_IS_SAME_USER", false
                )

                if (isSamePerson != oldIsSamePerson) {
                    TaskExecutor.executeAsynchronous {
                        startService(
                            SlitteDataService.DataIntentFactory.createDataRequestIntent(
                                Globals.eDataTypes.PushRegistration
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Called on the process ON_START. The first call after onCreate only clears m_isAppStart and
     * checks the token, because onCreate and the first activity already do the full start-up.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onAppForegrounded() {
        // Stored with a private setter, so other classes can read when the app was last
        // foregrounded.
        lastTimeAppForegrounded = System.currentTimeMillis()
        // This branch runs only on a return from the background, never at cold start.
        if (!m_isAppStart) {
            val activity = SlitteActivity.getInstance()
            if (activity != null) {
                activity.showHideErrorHeader(!NetworkUtils.isNetworkAvailable())
                val isSamePerson = activity.isSamePerson()
                val oldIsSamePerson = Preferences.getPreference(
                    activity,
                    "PREF_INTERSOM_IS_SAME_USER", false
                )
                if (isSamePerson != oldIsSamePerson) {
                    TaskExecutor.executeAsynchronous {
                        startService(
                            SlitteDataService.DataIntentFactory.createDataRequestIntent(
                                Globals.eDataTypes.PushRegistration
                            )
                        )
                    }
                }
                // Badge sockets that onAppBackgrounded closed for the chayns app are reopened
                // here, and the user is fetched again.
                activity.restartBadgesSocket()
                activity.userManager.fetchUser()
            }

            if (LoginManager.getInstance().isLoggedIn) {
                val loginManager = LoginManager.getInstance()
                // Restarts the renewal loop stopped in onAppBackgrounded and checks the current
                // and guarded tokens at once.
                loginManager.startRenewLoop(true)
                loginManager.checkTokenRenew(true)
                loginManager.checkCurrentGuardedToken()
            }

            if (isChaynsApp && LoginManager.getInstance().isLoggedIn) {
                // Navigation items are fetched only when the accounts menu reports the main user.
                // A missing activity or menu counts as not the main user.
                val isMainUser = SlitteActivity.getInstance()?.accountsMenu?.isMainUser == true
                if (isMainUser) {
                    PageManager.getInstance().fetchNavigationItems()
                }
            }
        } else {
            m_isAppStart = false
            LoginManager.getInstance().checkTokenRenew()
        }
        // Set after the branch above, so the branches still see the foreground flag as false while
        // they run.
        isAppForeground = true

        isAppFromBackground = false

        if (isChaynsApp && LoginManager.getInstance().isLoggedIn) {
            // Runs on the IO dispatcher in a new, unscoped coroutine, so this method does not wait
            // for the fetch.
            CoroutineScope(Dispatchers.IO).launch { SlitteActivity.getInstance()?.userManager?.fetchUser() }
            val currentWebview = SlitteActivity.getInstance()?.currentWebView
            val webviewClient = currentWebview?.webviewClient()
            // A server error recorded by the current WebView's client causes the tab's URL to be
            // loaded again.
            if (webviewClient?.serverError == true) {
                SlitteActivity.getInstance()?.currentWebView?.let { webView ->
                    val url = SlitteActivity.getInstance()?.currentWebView?.tab?.url
                    webView.loadUrl(url!!)
                }
            }
            // Badges are updated when the smart client is active. When it is not active, they are
            // updated only if a default server is known, which defaultServer reports as a
            // non-empty string.
            if (LoginManager.getInstance().isSmartClientActive != LoginManager.SmartClientStatus.ACTIVE) {
                if (defaultServer.isNotEmpty()) {
                    LoginManager.getInstance().updateSmartClientBadges() // auto refresh is not active
                }
            } else {
                LoginManager.getInstance().updateSmartClientBadges()
            }
            println("onAppForegrounded")
            // A delay of 0 still posts to the main looper, so the hot-cards check runs after the
            // current main-thread work and only if it has not been done yet.
            Handler(Looper.getMainLooper()).postDelayed({
                if (SlitteActivity.getInstance() != null && !isHotCardsChecked) {
                    SlitteActivity.getInstance()?.checkHotCards()
                }
            }, 0)
            // Updates the error header on the main dispatcher, whatever thread delivered this
            // lifecycle event.
            CoroutineScope(Dispatchers.Main).launch {
                SlitteActivity.getInstance()?.showHideErrorHeader(!NetworkUtils.isNetworkAvailable())
            }
        }
    }

    /**
     * Called by Coil to build the shared ImageLoader. It registers a fetcher for raw ByteArray
     * data plus decoders for SVG and animated images.
     */
    override fun newImageLoader(): ImageLoader {
        val builder = ImageLoader.Builder(applicationContext)
        val componentBuilder = ComponentRegistry.Builder()

        componentBuilder.add(ByteArrayFetcher(), ByteArray::class.java)
        componentBuilder.add(SvgDecoder(applicationContext))
        // ImageDecoderDecoder needs API 28 (P) and handles animated images there. Older devices
        // use GifDecoder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            componentBuilder.add(ImageDecoderDecoder(applicationContext))
        } else {
            componentBuilder.add(GifDecoder())
        }
        builder.componentRegistry(componentBuilder.build())

        return builder.build()
    }

    override fun onConnected(bundle: Bundle?) {}

    override fun onConnectionFailed(connectionResult: ConnectionResult) {}

    override fun onConnectionSuspended(cause: Int) {}

    /**
     * Static state and helpers reached as SlitteApp.x. Most of them read appContext, which
     * onCreate sets.
     */
    companion object {
        const val PREF_BLE_SCAN_UNIQUE_DEVICE_ID = "PREF_BLE_SCAN_UNIQUE_DEVICE_ID"

        private val TAG = SlitteApp::class.java.name


        /**
         * Written only by getMyChaynsBottomNavigationTapps, as screen width divided by the minimum
         * item width, and read by myChaynsMoreViewTapps.
         */
        var maxNumberOfItems: Int = 0
            private set

        var appContext: Context? = null
        private var m_sDeviceLanguage: String? = null
        /**
         * Compares against the digit string built by webviewVersion from Chrome's versionName, not
         * against a real version code.
         */
        val isWebViewWithKnownCachingIssues: Boolean
            get() {
                val webViewVersionCode = webviewVersion
                return webViewVersionCode == 750377067L || webViewVersionCode == 750377089L || webViewVersionCode == 7503770101L
            }

        /**
         * Built in onCreate and read-only elsewhere. isGoogleApiClientConnected reports false
         * while it is null.
         */
        var googleApiClient: GoogleApiClient? = null
            private set

        @Suppress("SpellCheckingInspection")
        private const val SERVICE_UUID = "7a3e7a72-5bdb-405c-bc19-"


        /**
         * Compared with the current WebView package's longVersionCode in onCreate before the
         * safe-browsing allowlist is set.
         */
        val minWebViewVersionForSafeBrowsing: Long = 484408800L
        var extraTabsList: ArrayList<Tab>? = null
        var chaynsBottomTabs: ArrayList<Tab>? = null
        /**
         * Synchronized getter plus volatile field, so a thread reading this flag sees the latest
         * value the lifecycle callbacks wrote.
         */
        @Volatile
        @get:Synchronized
        var isAppForeground = false

        // region hsc callbacks & params
        private var m_urlTappsCallbacks: SparseArray<String>? = null
        private var m_urlTappsParams: SparseArray<String>? = null
        /**
         * Holds the isChaynsApp result after the first read, so the resource is looked up only
         * once.
         */
        private var isChaynsAppCache: Boolean? = null
        var isCustomTabsOpened = false
        private var m_isAppStart = false

        var isPlayStream = false



        private var defaultServerSiteId: String? = null
        /**
         * Updated as a side effect each time webviewVersion is read.
         */
        private var webviewVersionCode: Long = 0


        var isShownBeaconNoti = false
            private set
        var isDeleteBeaconNoti = false


        var isHotCardsChecked = false


        var setupKey: String? = null


        private var screenWidth = 0
        private var minItemWidth = 0
        private var restSpace = 0

        var lastTimeAppForegrounded: Long = 0
            private set

        /**
         * Lazily read from preferences on first access, defaulting to isChaynsApp. The setter
         * stores the value and needs a non-null argument.
         */
        var isEnableSlidingQrScanner: Boolean? = null
            get() {
                if (field == null) {
                    field = Preferences.getPreference(
                        appContext,
                        "PREF_ENABLE_SLIDING_SCANNER",
                        isChaynsApp
                    )
                }
                return field
            }
            set(enable) {
                field = enable
                Preferences.setPreference(
                    appContext,
                    "PREF_ENABLE_SLIDING_SCANNER",
                    enable!!
                )
            }

        private var m_appFromBackground = false
        /**
         * Each write also goes to preferences, while reads come from the in-memory field only.
         */
        var isAppFromBackground: Boolean
            get() = m_appFromBackground
            set(value) {
                m_appFromBackground = value
                Preferences.setPreference(
                    appContext,
                    "PREF_APP_APP_FROM_BACKGROUND",
                    value
                )
            }

        /**
         * True only when GoogleApiAvailability reports SUCCESS. Any other result, such as a
         * missing or outdated install, gives false.
         */
        fun isGooglePlayServicesAvailable(): Boolean {
            return GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(appContext!!) == ConnectionResult.SUCCESS
        }

        val googlePlayServiceVersion: Int
            get() {
                val apiAvailability = GoogleApiAvailability.getInstance()
                return apiAvailability.getApkVersion(appContext!!)
            }

        /**
         * Treats both debug and hockeyapp build types as debug, whereas isDevelopment below
         * accepts debug only.
         */
        val isDebug: Boolean
            get() {
                val buildType = BuildConfig.BUILD_TYPE.lowercase(Locale.ROOT)
                return buildType.contains("hockeyapp") || buildType.contains("debug")
            }

        val isDevelopment: Boolean
            get() {
                val buildType = BuildConfig.BUILD_TYPE.lowercase(Locale.ROOT)
                return buildType.contains("debug")
            }
        val isBluetoothAvailable: Boolean
            get() {
                // Needs an adapter, the BLE system feature and an enabled adapter. A missing
                // package manager counts as no BLE.
                val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter() ?: return false
                val packageManager = appContext?.packageManager
                if (packageManager?.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) != true) {
                    return false
                }
                return bluetoothAdapter.isEnabled
            }
        /**
         * Decided by the locationid integer resource. If appContext is still null on the first
         * read, the comparison is false and that false stays cached.
         */
        val isChaynsApp: Boolean
            get() {
                if (null == isChaynsAppCache) {
                    isChaynsAppCache =
                        appContext?.resources?.getInteger(R.integer.locationid) == 378
                }
                return isChaynsAppCache!!
            }

        /**
         * Compares the device identifier against this fixed list without regard to case. Empty
         * entries are skipped by isKnownDeviceId.
         */
        val isProductDevice: Boolean
            get() = isKnownDeviceId(
                "f1b125f1ff77ad0c",
                "53386b9c435c8339",
                "",
                "fcd53a4eac697e16",
                "3e60a972c6b1f52a"
            )

        val isInstalledFromStore: Boolean
            get() {
                val source = storePackageName
                if (source != null) {
                    // Matches Google Play or Amazon installer package names by substring. A null
                    // installer gives false.
                    return (source.contains("com.android.vending") || source.contains(
                        "com.amazon.venezia"
                    ))
                }
                return false
            }

        /* Used to check which apis are used based on the TargetSdkVersion. */
        fun getTargetSdkVersion(): Int? {
            val appInfo = appContext?.applicationInfo
            return appInfo?.targetSdkVersion
        }

        /* Used to check which apis are used based on the TargetSdkVersion. */
        fun isAtLeastTargetSdkAndroid12(): Boolean {
            val targetVersion = getTargetSdkVersion()
            // Reads the manifest target SDK, not the running OS version; compare
            // isAtLeastAndroid12 below.
            return targetVersion != null && targetVersion >= Build.VERSION_CODES.S
        }

        fun isAtLeastAndroid12(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        }

        fun isAtLeastAndroid13(): Boolean {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        }


        /**
         * Installer package of this app, as reported by the getInstallerPackageNameNew extension,
         * or null when there is no context.
         */
        val storePackageName: String?
            get() {
                val pm: PackageManager = appContext?.packageManager ?: return null
                return pm.getInstallerPackageNameNew(appContext!!.packageName)
            }

        val isGoogleApiClientConnected: Boolean
            get() = googleApiClient?.isConnected == true

        /**
         * Returns true if High contrast mode is enabled.
         * Uses reflection to access the hidden method.
         */
        fun isHighTextContrastEnabled(): Boolean {
            val accessibilityManager = appContext!!.getSystemService(
                Context.ACCESSIBILITY_SERVICE
            ) as AccessibilityManager
            // The method is found by name among the public methods of the manager and called with
            // no arguments.
            val methods = accessibilityManager.javaClass.methods
            try {
                for (method in methods) {
                    if (method.name == "isHighTextContrastEnabled") {
                        // A null or non-Boolean result gives false, as do access and invocation
                        // failures.
                        val result = method.invoke(accessibilityManager) ?: return false
                        return if (result !is Boolean) {
                            false
                        } else result
                    }
                }
            } catch (e: IllegalAccessException) {
                return false
            } catch (e: InvocationTargetException) {
                return false
            }
            return false
        }

        val isTablet: Boolean
            get() = appContext?.resources?.getBoolean(R.bool.isTablet) ?: false

        fun getAppCenterAppSecret(): String {
            // The resource secret is used only in debug builds as isDebug defines them.
            if (!isDebug) {
                return "YOUR_APP_CENTER_APP_SECRET"
            }
            return appContext!!.getString(R.string.app_center_app_secret)
        }

        val userAgent: String
            get() = getUserAgent(isChaynsApp)

        val appName: String
            get() = appContext?.getString(R.string.app_name) ?: ""

        /**
         * Cached on the first read, so a later change of the system language is not reflected
         * until the process restarts.
         */
        val deviceLanguage: String?
            get() {
                Log.v(TAG, "getDeviceLanguage")
                if (null == m_sDeviceLanguage) {
                    m_sDeviceLanguage = Locale.getDefault().displayLanguage
                }
                return m_sDeviceLanguage
            }

        val deviceName: String
            get() {
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                // Avoids repeating the maker. Example: MANUFACTURER "Google", MODEL "Pixel 7"
                // gives "Google Pixel 7". A model that already starts with the manufacturer text,
                // in the same case, is only capitalized.
                return if (model.startsWith(manufacturer)) {
                    capitalize(model)
                } else {
                    capitalize(manufacturer) + ' ' + model
                }
            }

        val installerSource: String?
            get() {
                // Maps the installer to a source tag: no installer gives "cloud", Google Play
                // gives null, Amazon gives "amazon", and any other installer gives its package
                // name.
                val source = storePackageName ?: return "cloud"
                return when {
                    source.contains("com.android.vending") -> {
                        null
                    }
                    source.contains("com.amazon.venezia") -> {
                        "amazon"
                    }
                    else -> {
                        source
                    }
                }
            }

        /**
         * Two string resources joined by a dash. A null context turns each part into the text
         * "null".
         */
        val siteID: String
            get() = appContext?.getString(R.string.site_id1) + "-" + appContext?.getString(R.string.site_id2)

        val defaultServer: String
            get() {
                // The stored preference wins. Otherwise the value last set in memory is used,
                // otherwise an empty string, so the result is never null.
                var defaultServerSiteId = Preferences.getPreference(
                    appContext,
                    "PREF_LAST_DAVID3_SERVER",
                    null
                )
                if (null == defaultServerSiteId) {
                    defaultServerSiteId = this.defaultServerSiteId ?: ""
                }
                return defaultServerSiteId
            }

        /**
         * Stores the value both in memory and in preferences, and both are read back by
         * defaultServer.
         */
        fun setDefaultServer(defaultServerSiteId: String?) {
            this.defaultServerSiteId = defaultServerSiteId
            Preferences.setPreference(
                appContext,
                "PREF_LAST_DAVID3_SERVER",
                defaultServerSiteId
            )
        }

        val defaultBrowser: String?
            get() {
                // Chrome is the result whenever it is installed and enabled.
                var defaultBrowser: String? = "com.android.chrome" //default
                val data = LogData()
                val packageManager: PackageManager = appContext!!.packageManager
                var chromeInfo: PackageInfo? = null
                try {
                    chromeInfo = packageManager.getPackageInfo("com.android.chrome", 0)
                } catch (e: Exception) {
                    Log.w(TAG, "Could not get chrome as default browser")
                }
                if (chromeInfo?.applicationInfo?.enabled == true) {
                    data.add("defaultChrome", true)
                } else {
                    // When Chrome is unavailable, the resolvers for a plain https VIEW intent are
                    // searched, and the first one that is not this app is taken.
                    defaultBrowser = null
                    data.add("defaultChrome", false)
                    val launchIntent = Intent(
                        Intent.ACTION_VIEW, Uri.parse("https://google.de")
                    )
                    val resolveInfoList = packageManager.queryIntentActivities(
                        launchIntent,
                        PackageManager.MATCH_DEFAULT_ONLY
                    )
                    val myPackage = appContext?.packageName
                    // The loop ends at the first entry in either branch. If that first entry is
                    // this app, the result comes from the first entry of a repeated query instead.
                    for (resolveInfo in resolveInfoList) {
                        val activityInfo = resolveInfo.activityInfo
                        if (activityInfo.packageName != myPackage) {
                            defaultBrowser = activityInfo.packageName
                            break
                        } else {
                            val browsers =
                                packageManager.queryIntentActivities(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://google.de")
                                    ),
                                    PackageManager.MATCH_DEFAULT_ONLY
                                )
                            for (browser in browsers) {
                                defaultBrowser = browser.activityInfo.packageName
                                break
                            }
                            break
                        }
                    }
                }
                return defaultBrowser
            }

        val screenHeight: Int
            get() {
                // Uses the system display metrics, which are not adjusted for the app's window.
                val metrics = Resources.getSystem().displayMetrics
                return metrics.heightPixels
            }


        val huaweiServicesVersionCode: Int
            get() {
                // -1 means HMS is not available or its version could not be read.
                return try {
                    if(HuaweiMessageService.isHuaweiServicesAvailable()) {
                        HuaweiMessageService.getHuaweiServicesVersionCode()
                    } else {
                        -1
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, e, "Failed getting HMS versioncode")
                    -1
                }
            }

        fun getDefaultColorSchemeColor(): Int {
                // The site's theme color comes first. The colorsheme resource decides only when
                // the settings have no theme color.
                var colorSchemeColor = SettingsManager.getINSTANCE(appContext).themeColor
                if (colorSchemeColor == null) {
                    // Scheme IDs 4 to 11 map to fixed colors, and any other value falls back to
                    // grey. getColorSchemeID performs the reverse mapping for these colors.
                    colorSchemeColor = when (appContext!!.resources.getInteger(R.integer.colorsheme)) {
                        4 -> {
                            "#0055A4"
                        }
                        5 -> {
                            "#37913C"
                        }
                        6 -> {
                            "#AC0000"
                        }
                        7 -> {
                            "#836849"
                        }
                        8 -> {
                            "#ff811a"
                        }
                        9 -> {
                            "#5E4883"
                        }
                        10 -> {
                            "#707FAF"
                        }
                        11 -> {
                            "#009EE0"
                        }
                        else -> {
                            "#6E6E6E"
                        }
                    }
                }
                // A stored PREF_COLOR_TEST value overrides the computed color. Color.parseColor
                // throws IllegalArgumentException when the theme color text is not a valid color.
                return Preferences.getPreference(
                    appContext,
                    "PREF_COLOR_TEST",
                    Color.parseColor(colorSchemeColor)
                )
            }

        val chaynsAppStatusbarColor: Int
            get() {
                return try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From API 26 (O) the color is white with alpha 0, so the bar is fully
                        // transparent. Older versions use the color resource.
                        Color.argb(0f, 1f, 1f, 1f)
                    } else {
                        ContextCompat.getColor(
                            appContext!!,
                            R.color.chayn_app_statusbar_color
                        )
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (appContext != null) {
                        ContextCompat.getColor(appContext!!, R.color.chayn_app_statusbar_color)
                    } else {
                        0
                    }
                }
            }

        val statusBarHeight: Int
            get() {
                // Looks up the platform's status_bar_height dimension by name. An ID of 0 means it
                // is missing, and the height is then 0.
                val resourceId: Int =
                    appContext?.resources?.getIdentifier("status_bar_height", "dimen", "android")
                        ?: 0
                return if (resourceId > 0) {
                    appContext?.resources?.getDimensionPixelSize(resourceId) ?: 0
                } else {
                    0
                }
            }

        /**
         * Returns 0 unless the platform dimension exists and hasNavigationBar finds a visible
         * navigation bar.
         */
        fun getNavigationBarHeight(context: Activity): Int {
            var result = 0
            val resources = context.resources
            val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            if (resourceId > 0) {
                if (hasNavigationBar(context)) {
                    result = resources.getDimensionPixelSize(resourceId)
                }
            }
            return result
        }

        /**
         * Without an activity or window this falls back to the resource-based statusBarHeight. In
         * multi-window mode it returns 0, and otherwise it returns the top of the visible window
         * frame.
         */
        fun getStatusBarHeightNew(activity: Activity?): Int {
            val rectangle = Rect()
            val window = activity?.window ?: return statusBarHeight
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity?.isInMultiWindowMode == true) {
                return 0
            }
            window.decorView.getWindowVisibleDisplayFrame(rectangle)
            return rectangle.top
        }

        /**
         * Reads Chrome's versionName, strips the dots and parses the digits as a number. Example:
         * "120.0.6099.43" gives 1200609943. A missing package or unparsable name gives 0.
         */
        val webviewVersion: Long
            get() {
                val packageManager = appContext!!.packageManager
                var versionCode: Long = 0
                try {
                    val packageInfo: PackageInfo = packageManager.getPackageInfo("com.android.chrome", 0)
                    var versionName = packageInfo.versionName
                    versionName = versionName.replace(".", "")
                    versionCode = versionName.trim { it <= ' ' }.toLong()
                } catch (e: Exception) {
                    /* Package not found or version not parsable */
                }
                webviewVersionCode = versionCode
                return webviewVersionCode
            }

        /**
         * @return true if in darkTheme, false otherwise
         */
        fun isDarkModeOn(context: Context?): Boolean {
            // With neither the given context nor appContext available, this returns false at once.
            var themeContext: Context? = context ?: appContext ?: return false

            // While the Intercom thread screen is shown over SlitteActivity, that screen's
            // configuration is checked instead.
            if (themeContext is SlitteActivity
                && IntercomThreadActivity.getInstance()?.isShown == true) {
                themeContext = IntercomThreadActivity.getInstance()
            }

            // Dark mode applies only to the chayns app, and only while the system color mode
            // preference, on by default, is enabled. It then follows the night flag of the
            // configuration's uiMode.
            return if (isChaynsApp) {
                if (Preferences.getPreference(
                        appContext,
                        "PREF_ENABLE_SYSTEMCOLORMODE", true
                    )
                ) {
                    (themeContext!!.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                } else {
                    false
                }
            } else {
                false
            }
        }

        fun isDeviceRotationEnabled(activity: Activity?): Boolean {
            if (activity == null) {
                return false
            }

            return try {
                // Reads the system auto-rotate setting. A missing setting is treated as rotation
                // disabled.
                Settings.System.getInt(
                    activity.contentResolver,
                    Settings.System.ACCELEROMETER_ROTATION
                ) == 1
            } catch (e: Settings.SettingNotFoundException) {
                false
            }
        }

        fun getNavigationBarOffset(activity: Activity): Int {
            // Converts pixels to dp. Example: 66 px at density 2.75 is 24 dp, which counts as
            // small, and gives an offset of 18 × 2.75 = 49.5, truncated to 49 px.
            val isSmallNavBar = getNavigationBarHeight(activity)/activity.resources.displayMetrics.density < 40

            // Pixel devices with a small navigation bar get an additional offset of 18dp
            return if(Build.MANUFACTURER == "Google" && Build.MODEL.contains("Pixel", ignoreCase = true) && isSmallNavBar) {
                (18 * activity.resources.displayMetrics.density).toInt()
            } else {
                0
            }
        }

        fun setActivityRotation(activity: Activity?) {
            if (activity == null) {
                return
            }
            // Auto-rotate on lets the sensor decide. Auto-rotate off locks the current
            // orientation.
            if (isDeviceRotationEnabled(activity)) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            } else {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
            }
        }

        /**
         * Takes effect only from API 23 (M), where light status bar icons exist. The change runs
         * on the UI thread.
         */
        fun setStatusBarTextColor(activity: Activity?, isDark: Boolean) {
            if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val decorView = activity.window.decorView
                activity.runOnUiThread {
                    // A dark background clears only the light-icons flag and keeps the decor
                    // view's other flags. A light background replaces the content view's flags
                    // with the light flag alone.
                    if (isDark) {
                        activity.findViewById<View>(android.R.id.content).systemUiVisibility =
                            decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                    } else {
                        activity.findViewById<View>(android.R.id.content).systemUiVisibility =
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    }
                }
            }
        }

        /**
         * The chayns app uses its dark or light background color. Other apps always use the
         * ColorManager toolbar color, whatever isDarkMode says.
         */
        fun setStatusBarColor(activity: Activity?, isDarkMode: Boolean) {
            if (activity == null) {
                return
            }
            val toolbarColor = ColorManager.getINSTANCE().toolbar
            setStatusBarColor(
                activity, if (isChaynsApp) {
                    if (isDarkMode) {
                        ContextCompat.getColor(activity, R.color.fragment_background_dark_mode)
                    } else {
                        ContextCompat.getColor(activity, R.color.fragment_background_light_mode)
                    }
                } else {
                    toolbarColor
                }
            )
        }

        /**
         * Below API 23 (M) the color argument is ignored and only the translucent status flag is
         * cleared. Both branches post to the main looper, so they may be called from any thread.
         */
        fun setStatusBarColor(activity: Activity?, color: Int) {
            if (activity == null) {
                return
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Handler(Looper.getMainLooper()).post { activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) }
            } else {
                Handler(Looper.getMainLooper()).post { activity.window.statusBarColor = color }
            }
        }

        /**
         * Does nothing below API 26 (O). Light icons and the light color are the default, and only
         * the chayns app in dark mode switches to flags 0 and the dark color.
         */
        fun setNavigationBarColor(activity: Activity, isDark: Boolean) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return
            }
            var flags = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            var navigationBarColor = ContextCompat.getColor(activity, R.color.custom_bootom_nav_bar_background_light_mode)
            if (isChaynsApp) {
                if (isDark) {
                    flags = 0
                    navigationBarColor = ContextCompat.getColor(activity, R.color.custom_bootom_nav_bar_background_dark_mode)
                }
            }

            // Replaces all system UI visibility flags of the decor view, not just the navigation
            // bar flag.
            activity.window.decorView.systemUiVisibility = flags
            activity.window.navigationBarColor = navigationBarColor
        }


        fun checkGooglePlayAvailability(): Boolean {
            val apiAvailability = GoogleApiAvailability.getInstance()
            if (ConnectionResult.SUCCESS != apiAvailability.isGooglePlayServicesAvailable(appContext!!)) {
                // The warning is logged only while m_isAppStart is true, so later checks fail
                // silently.
                if (m_isAppStart) {
                    Log.w(TAG, "Missing Google Play Services")
                }
                return false
            }
            return true
        }

        /**
         * Opens the URL in a Custom Tab styled with the toolbar color, a back-arrow close icon,
         * the page title and sharing. Null context, empty URL or a missing appContext only log an
         * error.
         */
        fun openCustomTabIntent(context: Context?, addBundle: Boolean, url: String?) {
            if (context == null || TextUtils.isEmpty(url) || appContext == null) {
                Log.e(TAG, "openCustomTabIntent - missing params")
                return
            }
            val data = LogData()
                .add("url", url)
                .add("addBundle", addBundle)
            try {
                val builder = CustomTabsIntent.Builder()
                builder.setToolbarColor(ColorManager.getINSTANCE().toolbar)
                builder.setCloseButtonIcon(
                    BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.ic_arrow_back
                    )
                )
                builder.setShowTitle(true)
                builder.setShareState(CustomTabsIntent.SHARE_STATE_ON)
                builder.setUrlBarHidingEnabled(true)
                val customTabsIntent = builder.build()
                // With addBundle and a current token, an Authorization bearer header goes into the
                // browser's extra headers. Without a token no headers are added.
                if (addBundle) {
                    val bundle = Bundle()
                    if (null != LoginManager.getInstance().currentToken) {
                        bundle.putString(
                            "Authorization",
                            "Bearer " + LoginManager.getInstance().currentToken
                        )
                        customTabsIntent.intent.putExtra(Browser.EXTRA_HEADERS, bundle)
                    }
                }

                // When defaultBrowser finds a package, the tab is pinned to it. A null result lets
                // the system choose.
                defaultBrowser?.let {
                    customTabsIntent.intent.setPackage(it)
                    customTabsIntent.launchUrl(context, Uri.parse(url))
                } ?: run {
                    customTabsIntent.launchUrl(context, Uri.parse(url))
                }
                // Set only after the launch succeeded, since a failed launch jumps to a catch
                // block first.
                isCustomTabsOpened = true
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
                Log.w(TAG, e, "Failed openCustomTabIntent. ActivityNotFoundException", data)

                // With no activity to host the dialog, the current SlitteActivity is used if one
                // exists.
                if (context is Activity) {
                    displayMissingBrowserDialog(context)
                } else {
                    SlitteActivity.getInstance()?.let { displayMissingBrowserDialog(it) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "Failed openCustomTabIntent", data)
            }
        }

        fun displayMissingBrowserDialog(activity: Activity) {
            // Builds a dialog description as JSON with localized texts and a single OK button,
            // then Gson parses it into a generic object for WebDialogWrapper.
            val json =
                "{\"callType\":178.0,\"title\":\"${TextStrings.ChaynsCalls.Call9.NoBrowserDialog.getTitle()}\",\"message\":\"${TextStrings.ChaynsCalls.Call9.NoBrowserDialog.getMessage()}\",\"buttons\":[{\"text\": \"${TextStrings.General.getOk()}\", \"buttonType\": 1}]}"
            val webDialog = Gson().fromJson(
                json,
                Any::class.java
            )

            WebDialogWrapper.getInstance()?.createWebDialog(
                activity,
                Callback { }, false, false, false, null, webDialog, null, null)
        }

        /**
         * Sets the tab manager timestamp and each listed timestamp preference to 0. onCreate calls
         * this after an environment change, together with clearing the push data and the cache.
         */
        fun resetTimeStamps() {
            val context = appContext

            TabManager.getINSTANCE().setTimestamp(0)
            Preferences.setPreference(context, "background_picture_timestamp", 0)
            Preferences.setPreference(context, "PREF_ALBUMS_TIMESTAMP", 0)
            Preferences.setPreference(context, "PREF_MYCHAYNS_PUSH_TIMESTAMP", 0)
            Preferences.setPreference(context, "app_background_timestamp", 0)
            Preferences.setPreference(
                context,
                "PREFERENCES_LAST_CHECKIN_TIMESTAMP",
                0
            )
            Preferences.setPreference(
                context,
                "PREFERENCES_SECOND_LAYER_PICTURE_TIMESTAMP",
                0
            )
            Preferences.setPreference(
                context,
                "PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP",
                0
            )
            Preferences.setPreference(
                context,
                "splashscreen_picture_timestamp",
                0
            )
            Preferences.setPreference(
                context,
                "PREFERENCES_TAPP_TITLE_VIDEO_TIMESTAMPS",
                0
            )
            Preferences.setPreference(
                context,
                "PREFERENCES_TAPP_SECOND_LAYER_IMAGE_TIMESTAMPS",
                0
            )
        }

        /**
         * Recurses into subdirectories first, so each directory is empty when its own delete is
         * tried. The count includes deleted directories. A listing or delete failure logs and
         * stops the current directory.
         */
        private suspend fun clearCacheFolder(dir: File?): Int {
            return withContext(Dispatchers.IO) {
                var deletedFiles = 0
                if (dir != null && dir.isDirectory) {
                    try {
                        dir.listFiles()?.forEach { child ->
                            if (child.isDirectory) {
                                deletedFiles += clearCacheFolder(child)
                            }
                            if (child.delete()) {
                                deletedFiles++
                            }
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, e, "Failed to clean the cache")
                    }
                }
                deletedFiles
            }
        }

        /**
         * Returns at once, while the deletion runs on an IO coroutine. Below API 24 (N) nothing is
         * cleared.
         */
        fun clearCache(deleteAllData: Boolean = false) {
            // clearing the cache is restricted to Android N and newer
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return
            }
            CoroutineScope(Dispatchers.IO).launch {
                clearCacheFolder(appContext?.cacheDir)
            }
        }

        fun canWebViewDebugging(): Boolean {
            return isDebug
        }

        /**
         * Returns the joined callback string for the tapp, or null when nothing is stored or the
         * map was never created.
         */
        fun getTappCallbacks(tappId: Int): String? {
            var callbackList: String? = null
            if (null != m_urlTappsCallbacks) {
                callbackList = m_urlTappsCallbacks!!.get(tappId)
            }
            return callbackList
        }

        fun removeTappCallbacks(tappId: Int) {
            if (null != m_urlTappsCallbacks) {
                m_urlTappsCallbacks!!.delete(tappId)
            }
        }

        /**
         * A repeated tapp ID appends the callback with a semicolon. Example: "a" then "b" gives
         * "a;b".
         */
        fun addTappCallback(tappId: Int, callback: String) {
            if (null == m_urlTappsCallbacks) {
                m_urlTappsCallbacks = SparseArray()
            }
            val storedCallbacks = m_urlTappsCallbacks!![tappId]
            if (null == storedCallbacks) {
                m_urlTappsCallbacks!!.put(tappId, callback)
            } else {
                m_urlTappsCallbacks!!.put(tappId, "$storedCallbacks;$callback")
            }
        }

        fun getTappURLParam(tappId: Int): String? {
            var urlParam: String? = null
            if (m_urlTappsParams != null) {
                urlParam = m_urlTappsParams!![tappId]
            }
            return urlParam
        }

        fun removeTappURLParam(tappId: Int) {
            if (m_urlTappsParams != null) {
                m_urlTappsParams!!.delete(tappId)
            }
        }

        /**
         * Skips a parameter already stored for the tapp. Both sides are compared after '?' and '&'
         * are removed, using substring matching. Example: stored "a=1&b=2" ignores "?b=2".
         */
        fun addTappURLParam(tappId: Int, _param: String?) {
            var param = _param
            var storedParams: String?
            val lastParam = getTappURLParam(tappId)
            if (null != lastParam) {
                val compareParam = lastParam.replace("?", "").replace("&", "")
                val newParam = param?.replace("?", "")?.replace("&", "")
                if (null != newParam && compareParam.contains(newParam)) {
                    return
                }
            }

            if (null == m_urlTappsParams) {
                m_urlTappsParams = SparseArray()
            }
            // Strips one leading '?' and then one leading '&'. Example: "?&c=3" becomes "c=3".
            if ((_param?.length ?: 0) > 0) {
                if (_param?.startsWith("?") == true) {
                    param = _param.substring(1)
                }
                if (param?.startsWith("&") == true) {
                    param = param.substring(1)
                }
            }
            // New values are appended with '&'. Example: stored "a=1" plus "?c=3" gives "a=1&c=3".
            storedParams = m_urlTappsParams!![tappId]
            if (null == storedParams) {
                m_urlTappsParams!!.put(tappId, param)
            } else {
                storedParams = "$storedParams&$param"
                m_urlTappsParams!!.put(tappId, storedParams)
            }
        }

        /**
         * Volatile field with synchronized accessors, so threads reading the current tapp ID see
         * the latest value set. The value -1 means no tapp set yet.
         */
        @Volatile
        private var currentTappId = -1
        @Synchronized
        fun getCurrentTappId(): Int {
            return currentTappId
        }
        @Synchronized
        fun setCurrentTappId(tappId: Int) {
            currentTappId = tappId
        }


        /**
         * The value -2, which is also the initial value of currentScreenOrientation, makes the
         * activity follow the auto-rotate setting again. Any value is stored either way.
         */
        fun setCurrentScreenOrientation(activity: Activity?, orientation: Int) {
            if (null != activity && orientation == -2) {
                setActivityRotation(activity)
            }
            currentScreenOrientation = orientation
        }


        /**
         * True when the device identifier matches one of the given IDs, ignoring case. No IDs, or
         * a null or empty device identifier, give false.
         */
        private fun isKnownDeviceId(vararg knownDeviceIds: String?): Boolean {
            if (knownDeviceIds.isEmpty()) {
                return false
            }
            val deviceId = DeviceIdentifier.getDeviceIdentifier(appContext)
            if (deviceId.isNullOrEmpty()) {
                return false
            }
            for (id in knownDeviceIds) {
                if (!id.isNullOrEmpty() && deviceId.equals(id, ignoreCase = true)) {
                    return true
                }
            }
            return false
        }

        fun getColorSchemeID(color: Int): Int {
            // Drops the alpha byte and formats six uppercase hex digits. Example: 0xFF0055A4
            // becomes "#0055A4", which gives 4. Colors outside the known list give 1.
            val hexColor = String.format("#%06X", 0xFFFFFF and color)
            if (hexColor.equals("#0055A4", ignoreCase = true)) {
                return 4
            } else if (hexColor.equals("#37913C", ignoreCase = true)) {
                return 5
            } else if (hexColor.equals("#AC0000", ignoreCase = true)) {
                return 6
            } else if (hexColor.equals("#836849", ignoreCase = true)) {
                return 7
            } else if (hexColor.equals("#ff811a", ignoreCase = true)) {
                return 8
            } else if (hexColor.equals("#5E4883", ignoreCase = true)) {
                return 9
            } else if (hexColor.equals("#707FAF", ignoreCase = true)) {
                return 10
            } else if (hexColor.equals("#009EE0", ignoreCase = true)) {
                return 11
            }
            return 1
        }

        /**
         * An interrupt is only printed, and the thread's interrupted flag is not restored.
         */
        fun sleep(millis: Int) {
            try {
                Thread.sleep(millis.toLong())
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        fun bleServiceUuid(): String? {
            // the setup key is expected to have a length of 6
            return when {
                // Only a setup key of exactly 6 characters gives a UUID. Six ASCII characters
                // become 12 hex digits, which completes the 24-character prefix to the 36
                // characters of a UUID.
                !setupKey.isNullOrEmpty() && setupKey?.lowercase()?.length == 6 -> {
                    SERVICE_UUID + toHex(setupKey ?: "" )
                }
                else -> {
                    null
                }
            }
        }

        /**
         * Appends each character's code in hex without padding. Example: "ab12" gives "61623132".
         * Codes below 0x10 give a single digit.
         */
        private fun toHex(text: String?): String {
            val sb = StringBuilder()

            val charArray = text?.toCharArray() ?: charArrayOf()
            for (c in charArray) {
                sb.append(Integer.toHexString(c.code))
            }
            return sb.toString()
        }

        /**
         * Reports a navigation bar when the real display height exceeds the usable height by more
         * than the status bar height.
         */
        fun hasNavigationBar(context: Context): Boolean {
            var hasNavigationBar = false

            val statusHeight = statusBarHeight
            val displayHelper = DisplayHelper(context)

            val displaySize = displayHelper.size
            val displaySizeReal = displayHelper.realSize

            if((displaySizeReal.y - displaySize.y) > statusHeight) {
                hasNavigationBar = true
            }

            return hasNavigationBar
        }

        fun getScreenWidth(): Int {
            val metrics = Resources.getSystem().displayMetrics
            return metrics.widthPixels
        }


        /**
         * Takes the navigation pages that are not hidden from the menu. It needs a live
         * SlitteActivity, because it asserts the instance non-null.
         */
        fun getMyChaynsBottomNavigationTapps(): ArrayList<Tab> {
            val tabs: ArrayList<Tab> = PageManager.getInstance().navigationPageList
            val visibleTabs = ArrayList(
                tabs.filter {
                    !it.isHideFromMenu
                }
            )

            val activity = SlitteActivity.getInstance()!!
            // Uses the private overload below, which takes the activity's window width rather than
            // the system display metrics.
            screenWidth = getScreenWidth(activity)
            // calculate item width in pixels
            minItemWidth = (70 * Resources.getSystem().displayMetrics.density).toInt()

            // calculate space to distribute so ui fills whole screen
            restSpace = screenWidth - (minItemWidth * visibleTabs.size)

            // calculate maxNumberOfItems per page based on screen width and minItem size
            maxNumberOfItems = (screenWidth.toFloat() / minItemWidth).toInt()

            // store the visible tabs
            chaynsBottomTabs = visibleTabs

            return visibleTabs
        }

        /**
         * From API 30 (R) the width is the window bounds minus the left and right system bar
         * insets. Example: bounds 2400 with a right inset of 126 gives 2274. Older versions use
         * the default display metrics.
         */
        private fun getScreenWidth(activity: Activity): Int {
            val width: Int
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { //use WindowMetrics since API 30
                val windowMetrics = activity.windowManager.currentWindowMetrics
                val windowInsets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(
                    WindowInsets.Type.systemBars()
                )
                width = windowMetrics.bounds.width() - windowInsets.left - windowInsets.right
            } else { //get screen width from DisplayMetrics for API<30
                val displayMetrics = DisplayMetrics()
                @Suppress("DEPRECATION")
                activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
                width = displayMetrics.widthPixels
            }
            return width
        }

        /**
         * Builds the list of tabs shown behind the "more" entry. Fewer than 5 bottom tabs, or no
         * overflow past maxNumberOfItems, gives an empty list.
         */
        fun myChaynsMoreViewTapps(): ArrayList<Tab> {
            val extraTabs = ArrayList<Tab>()
            try {
                val bottomTapps: ArrayList<Tab> = getMyChaynsBottomNavigationTapps()
                if (bottomTapps.size < 5) {
                    return extraTabs
                }

                if (bottomTapps.size > maxNumberOfItems) {

                    // add more tab
                    var tab = PageManager.getInstance().getNavigationItemById(-2)
                    if (null == tab) {
                        tab = PageManager.getInstance().getNavigationItemById(552789)
                    }
                    if (null != tab) {
                        extraTabs.add(tab)
                    }
                    val atLeastMoreTapp = 1

                    // Starts one slot early to leave room for the "more" entry. Example: 7 tabs
                    // and 5 per page give startAt 4, so indices 4 to 6 are taken.
                    val startAt = (maxNumberOfItems - atLeastMoreTapp).coerceAtLeast(0)
                    for (i in startAt until bottomTapps.size) {
                        // Tabs with either of these IDs are moved to the front. Hidden tabs are
                        // skipped.
                        if (bottomTapps[i].tappID == -2 || bottomTapps[i].tappID == 552789) {
                            // these tabs are shifted to the front
                            extraTabs.add(0, bottomTapps[i])
                        } else if (!bottomTapps[i].isHideFromMenu) {
                            extraTabs.add(bottomTapps[i])
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "Error while creating extraTabsList")
            } finally {
                // Set in finally, so extraTabsList also gets the partial list when an exception
                // was logged.
                extraTabsList = extraTabs
            }

            return extraTabs
        }

        /**
         * Builds the form prefix/versionCode (App; locationid; siteID). Example: "mychayns/1234
         * (App; 7; 1-2)". Debug and hockeyapp builds add " internal".
         */
        fun getUserAgent(isChaynsApp: Boolean): String {
            var userAgent = if (isChaynsApp) "mychayns/" else "chayns/"
            userAgent += "${BuildConfig.VERSION_CODE} (App; " + appContext!!.resources.getInteger(
                R.integer.locationid
            ) + "; " + siteID + ")"

            if (BuildConfig.BUILD_TYPE.contains("hockeyapp") || BuildConfig.BUILD_TYPE.contains(
                    "debug"
                )
            ) userAgent += " internal"
            return userAgent
        }

        val authUserAgent: String
            get() {
                // The format differs from getUserAgent: it uses the version name, the device model
                // and the Android release, and also names the version code as the build.
                var userAgent = "chayns/${BuildConfig.VERSION_NAME} (App; " + Build.MODEL + "; Android " + Build.VERSION.RELEASE + "; Build: ${BuildConfig.VERSION_CODE}; " + siteID + ")"
                if (BuildConfig.BUILD_TYPE.contains("hockeyapp") || BuildConfig.BUILD_TYPE.contains(
                        "debug"
                    )
                ) userAgent += " internal"
                return userAgent
            }

        fun getDavid3UserAgent(withInternal: Boolean): String {
            // The client name and build number are fixed. The internal suffix is added only when
            // asked for and only in debug or hockeyapp builds.
            var userAgent = "david3smartclient/1073 (App; " + deviceName + "; Android " + Build.VERSION.RELEASE + "; Build 1073)"
            if (withInternal && (BuildConfig.BUILD_TYPE.contains("hockeyapp") || BuildConfig.BUILD_TYPE.contains(
                    "debug"
                ))
            ) userAgent += " internal"
            return userAgent
        }

        /**
         * Draws a Font Awesome icon into a square bitmap sized from the bottom-navigation icon
         * width. If drawing fails after the bitmap is created, the bitmap is returned without the
         * icon, and if it fails before that, the result is null.
         */
        fun faIconAsBitmap(
            iconName: String,
            withShadow: Boolean,
            iconStyle: Iconify.FAIconStyle
        ): Bitmap? {
            val context = appContext
            var bitmap: Bitmap? = null
            try {
                val resources: Resources = context!!.resources
                val tabIconSize = resources.getDimensionPixelSize(R.dimen.bottom_navigation_icon_width)
                bitmap = Bitmap.createBitmap(tabIconSize, tabIconSize, Bitmap.Config.ARGB_8888)

                var useTextColor = Color.WHITE
                // The chayns app always uses white. Otherwise the mode comes from the settings,
                // unless the PREF_DARK_MODE_TEST preference exists and forces dark or light.
                if (!isChaynsApp) { // icon color based on mode
                    var mode = SettingsManager.getINSTANCE(context).themeMode
                    mode = if (Preferences.exists(context, "PREF_DARK_MODE_TEST")) {
                        if (Preferences.getPreference(
                                context, "PREF_DARK_MODE_TEST",
                                false
                            )
                        ) {
                            ColorManager.MODE.DARK
                        } else {
                            ColorManager.MODE.LIGHT
                        }
                    } else {
                        mode
                    }
                    // Dark mode with high contrast uses black, otherwise the body text color.
                    // Light mode uses the body text color unless high contrast is on, in which
                    // case it keeps white.
                    if (mode === ColorManager.MODE.DARK) {
                        useTextColor = if (isHighTextContrastEnabled()) Color.BLACK else ColorManager.getINSTANCE().bodyText
                    } else if (!isHighTextContrastEnabled()) {
                        useTextColor = ColorManager.getINSTANCE().bodyText
                    }
                }
                val icon =
                    FAIconManager.getInstance(context).getIconDrawable(
                        context, iconName, iconStyle,
                        resources.getDimension(R.dimen.bottom_navigation_icon_width)
                            .toInt(), resources.getDimension(R.dimen.bottom_navigation_icon_height)
                            .toInt(), useTextColor, withShadow, 0
                    )
                icon!!.draw(Canvas(bitmap))
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return bitmap
        }

        /**
         * Upper-cases the first letter after each whitespace. Example: "samsung galaxy" becomes
         * "Samsung Galaxy". Characters that are not letters keep the flag set until the next
         * letter.
         */
        private fun capitalize(text: String): String {
            if (TextUtils.isEmpty(text)) {
                return text
            }
            var capitalizeNext = true

            val phrase = StringBuilder()
            for (c in text.toCharArray()) {
                if (capitalizeNext && Character.isLetter(c)) {
                    phrase.append(Character.toUpperCase(c))
                    capitalizeNext = false
                    continue
                } else if (Character.isWhitespace(c)) {
                    capitalizeNext = true
                }
                phrase.append(c)
            }

            return phrase.toString()
        }

        /**
         * Site ID to server URL map kept in memory. setDavidServers also writes it to preferences,
         * which act as the fallback when this map is empty.
         */
        var serversMap: Map<String, String> = HashMap()

        fun setDavidServers(servers: Map<String, String>) {
            serversMap = servers

            saveDavidServersPref()
        }

        fun getDefaultDavidServerUrls(siteId: String?): String? {
            var serverList: Map<String, String>? = serversMap

            // An empty in-memory map, as after a restart, falls back to the saved JSON map.
            if (serverList.isNullOrEmpty()) {
                serverList = davidServersPref
            }

            val defaultDavidServerUrls =
                if (siteId != null && serverList != null && serverList.isNotEmpty() && serverList.containsKey(
                        siteId
                    )
                ) {
                    serverList[siteId]
                } else {
                    null
                }

            // A missing or blank entry is logged together with the map size and whether the site
            // ID is present.
            if (defaultDavidServerUrls.isNullOrBlank()) {
                val data = LogData().add("siteId", siteId)
                if (serverList == null) {
                    data.add("serverList", "null")
                } else {
                    data.add("serverListSize", serverList.size)
                        .add("containsSiteId", serverList.containsKey(siteId))
                }

                Log.w(TAG, "getDefaultDavidServerUrls is null or empty", data)
            }

            // Only network URLs, which URLUtil recognizes as http or https, are returned. Anything
            // else, null included, is logged and gives null.
            return if (!URLUtil.isNetworkUrl(defaultDavidServerUrls)) {
                val data = LogData().add("siteId", siteId)
                if (serverList == null) {
                    data.add("serverList", "null")
                } else {
                    data.add("serverListSize", serverList.size)
                        .add("containsSiteId", serverList.containsKey(siteId))
                }
                Log.w(TAG, "getDefaultDavidServerUrls is not a valid network url", data)
                null
            } else {
                defaultDavidServerUrls
            }
        }

        /**
         * Applies only the language of the first system locale and drops the region, so "de-AT"
         * becomes "de". Deprecated updateConfiguration changes the application resources in place.
         */
        @Suppress("DEPRECATION")
        fun updateAppLanguage() {
            val resources = appContext?.resources ?: return
            val systemLocales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
            val configuration = resources.configuration
            configuration.setLocale(systemLocales.get(0)?.language?.let { Locale(it) })
            resources.updateConfiguration(configuration, resources.displayMetrics)
        }

        /**
         * Writes the current map as JSON under DAVID_SERVERS_LIST in the DAVID_SERVERS preference
         * file, asynchronously via apply.
         */
        private fun saveDavidServersPref() {
            val gson = Gson()
            val json = gson.toJson(serversMap)
            appContext!!.getSharedPreferences(DAVID_SERVERS, Context.MODE_PRIVATE).edit()
                .putString(DAVID_SERVERS_LIST, json).apply()
        }


        val davidServersPref: Map<String, String>?
            get() {
                val gson = Gson()
                val json =
                    appContext?.getSharedPreferences(DAVID_SERVERS, Context.MODE_PRIVATE)
                        ?.getString(
                            DAVID_SERVERS_LIST,
                            null
                        )
                val mapType = object : TypeToken<Map<String, String>>() {}.type
                // Gson returns null for a null JSON string, so the result is null when nothing was
                // saved or there is no context.
                return gson.fromJson(json, mapType)
            }

        @Suppress("SameParameterValue")
        private fun getProcessName(context: Context?): String? {
            try {
                // Finds this process by its PID among the running app processes. A missing
                // service, an empty list or a SecurityException gives null.
                val manager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return null
                val processes = manager.runningAppProcesses ?: return null
                return processes.firstOrNull {
                    it.pid == android.os.Process.myPid()
                }?.processName
            } catch (e: SecurityException) {
                Log.e(TAG, e, "Failed to get processName.", LogData().add("context", context != null))
                return null
            }
        }

        fun isUnityProcess(): Boolean {
            val processName = getProcessName(appContext)
            // Decided by a substring of the process name. An unknown name gives false, so the full
            // start-up runs.
            return processName?.contains("ChaynsUnityPlayer") == true
        }
        var currentScreenOrientation = -2


        // Save the App Widget list
        fun saveAppWidgetListPref() {
            // Stores the in-memory widget list as JSON. appWidgetListPref reads the same key back.
            val gson = Gson()
            val json = gson.toJson(appWidgetArray)
            appContext!!.getSharedPreferences(APP_WIDGETS, Context.MODE_PRIVATE).edit()
                .putString(APP_WIDGET_LIST, json).apply()
        }

        // Get the saved App Widget list
        val appWidgetListPref: ArrayList<AppWidgetDetails>
            get() {
                val gson = Gson()
                val json =
                    appContext?.getSharedPreferences(APP_WIDGETS, Context.MODE_PRIVATE)
                        ?.getString(
                            APP_WIDGET_LIST,
                            null
                        )
                val listType = object : TypeToken<ArrayList<AppWidgetDetails>>() {}.type
                // Returns an empty list instead of null when nothing was saved.
                return gson.fromJson(json, listType) ?: ArrayList()
            }


        /**
         * onCreate fills this list from appWidgetListPref, and saveAppWidgetListPref writes it
         * back.
         */
        var appWidgetArray: ArrayList<AppWidgetDetails>? = ArrayList()

        // Shared preferences keys
        var DAVID_SERVERS_LIST = "DAVID_SERVERS_LIST"
        var DAVID_SERVERS = "DAVID_SERVERS"

        var APP_WIDGET_LIST = "APP_WIDGET_LIST"
        var APP_WIDGETS = "APP_WIDGETS"

        var firstTappId = 393112
    }
}
