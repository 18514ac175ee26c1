/*
 * Runs the app's main screen. A location fragment holding the site's web view fills the container,
 * and tapps picked from a bottom row open in their own ChaynsWebView above the site; these views
 * are kept by tapp id. onCreate must run first: it finds the views, builds the navigation manager
 * and accounts menu, fills the row and adds the fragment. The row is filled again whenever the
 * stored tapps, the navigation items or the configuration change. A static current instance lets
 * other code reach the activity. The activity also routes back presses, file choosing, custom
 * views and geolocation prompts, and owns the badge-count socket.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.hotcards.HotCardsLayout
import com.Renrivo.android.slitte.hotcards.HotCardsWebSocketManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.manager.UserManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.views.AccountsMenu
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.tobit.javaLogger.Log
import com.tobit.loggerInterface.LogData
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

/**
 * Launcher activity: shows the site of R.string.location_url in a ChaynsLocationFragment, and
 * the app's tapps, chosen in a bottom row, each in its own tapp web view above the site.
 */
class SlitteActivity : BaseFragmentActivity() {

    val userManager = UserManager()
    /**
     * Set once in onCreate; null before it runs, as are the other views and managers below.
     */
    var accountsMenu: AccountsMenu? = null
        private set
    var navigationManager: BaseNavigationManager? = null
        private set
    var alHotCards: HotCardsLayout? = null
        private set

    /** Tapps whose page finished preloading, by tapp id. */
    val preLoadPagesStatus: MutableMap<Int, Boolean> = ConcurrentHashMap()

    /** The web token was expired when the activity started, so the smart client reloads after renewal. */
    var wasSmartClientTokenExpired = false
        private set

    /**
     * All of these are looked up once in onCreate from activity_slitte.
     */
    private var flFragmentContainer: FrameLayout? = null
    private var tvErrorHeader: TextView? = null
    private var rlTappContainer: View? = null
    private var srlTapp: SwipeRefreshLayout? = null
    private var llTappBar: LinearLayout? = null

    /** Tapp web views by tapp id, made when a tapp is first shown. */
    private val tappViews = HashMap<Int, ChaynsWebView>()

    /** The tapp web view on screen; null while the site is shown. */
    private var shownTapp: ChaynsWebView? = null

    /** The row follows the stored tapps and navigation items. */
    private val tappsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "PREF_TAPPS" || key == "PREF_NAVIGATION_ITEMS") {
            showTappBar()
        }
    }

    /**
     * Built on the first restartBadgesSocket call, so an activity that never opens a socket makes
     * no client.
     */
    private val socketClient: OkHttpClient by lazy { OkHttpClient() }
    /**
     * The badge socket opened last; restartBadgesSocket closes it before opening a new one.
     */
    private var badgesSocket: WebSocket? = null

    // The sliding QR scanner needs the camera (device only); only its state is kept here.
    private var isQRScannerVisible = false
    /**
     * Cleared by closeSlidingQRScanner but kept by hideSlidingQRScanner.
     */
    private var scannerQrCode: String? = null

    /** The configuration shown, to tell what a configuration change changes. */
    private var shownConfiguration = Configuration()

    /**
     * The web page's pending file request. At most one is held, and it is answered by the
     * chooser's result, by a newer request or by a failed launch.
     */
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null
    private val fileChooserLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            val callback = fileChooserCallback ?: return@registerForActivityResult
            // Cleared before answering, so the same callback cannot be answered twice.
            fileChooserCallback = null
            // A cancelled chooser answers null, which the web view treats as no file chosen.
            val uris = if (result.resultCode == Activity.RESULT_OK) {
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            } else {
                null
            }
            callback.onReceiveValue(uris)
        }

    /**
     * The shown tapp wins over the site, so calls reach the page the user sees.
     */
    val currentWebView: IChaynsWebView?
        get() = shownTapp?.chaynsWebView ?: navigationManager?.openChaynsLocationFragment?.webView?.chaynsWebView

    val locationColorMode: ColorManager.MODE?
        get() = navigationManager?.openChaynsLocationFragment?.colorMode

    val smartClientTappId: Int
        get() = resources.getInteger(R.integer.david3_tappid)

    /**
     * showTapp sets the current tapp id and hideTapp sets it to -1, so this is false while the
     * site is shown.
     */
    val isSmartClientVisible: Boolean
        get() = SlitteApp.getCurrentTappId() == smartClientTappId

    val isChaynsSiteViewVisible: Boolean
        get() {
            // No open location fragment counts as not visible.
            val fragment = navigationManager?.openChaynsLocationFragment ?: return false
            return fragment.isVisible && fragment.vChaynsSite?.visibility == View.VISIBLE
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val living = currentInstance
        // The flag is consumed by the first duplicate, so later instances are created normally. A
        // living instance that is already finishing does not block the new one.
        if (finishNextDuplicate && living != null && !living.isFinishing) {
            finishNextDuplicate = false
            Log.v(TAG, "Duplicate launcher activity finishes itself")
            finish()
            return
        }
        // Set before the views are built, so getInstance already returns this activity during
        // setup.
        currentInstance = this

        setContentView(R.layout.activity_slitte)
        flFragmentContainer = findViewById(R.id.flFragmentContainer)
        alHotCards = findViewById(R.id.alHotCards)
        tvErrorHeader = findViewById(R.id.tvErrorHeader)
        rlTappContainer = findViewById(R.id.rlTappContainer)
        llTappBar = findViewById(R.id.llTappBar)
        srlTapp = findViewById<SwipeRefreshLayout>(R.id.srlTapp).apply {
            // The callback given to each tapp view when it is made stops the spinner again.
            setOnRefreshListener { shownTapp?.checkReload() }
            // the web views sit in holders, so the layout cannot see whether the page is scrolled
            setOnChildScrollUpCallback { _, _ -> shownTapp?.canScrollVertically(-1) == true }
        }

        navigationManager = BaseNavigationManager(this)
        accountsMenu = AccountsMenu(this)
        // Read once, at creation.
        wasSmartClientTokenExpired = LoginManager.getInstance().isWebTokenExpired
        showTappBar()
        // Kept in a field: SharedPreferences holds listeners only weakly, and onDestroy needs the
        // same object to unregister it.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(tappsListener)
        // Copied, so later changes to the resources' configuration do not alter the stored one
        // that onConfigurationChanged compares against.
        shownConfiguration = Configuration(resources.configuration)

        // Only on a fresh start: after a restore, the fragment manager adds the saved fragment
        // back by itself.
        if (savedInstanceState == null) {
            val locationUrl = getString(R.string.location_url)
            val bundle = Bundle().apply {
                putString("INTENT_EXTRA_URL_EXTERN", locationUrl)
                // The site id keys the stored last position of the site.
                putString("INTENT_SITEID", SlitteApp.siteID)
                // Added without an animation, so the fragment counts as shown at once.
                putBoolean("BUNDLE_SHOW_ANIMATION_IN", false)
                // The view loads nothing by itself: the resolved URL is loaded once the
                // resolve request answers.
                putBoolean("INTENT_ASYNC_LOAD_URL", true)
            }
            val fragment = ChaynsLocationFragment()
            fragment.arguments = bundle
            // Called before the fragment is added, so its view does not exist yet when the load
            // begins.
            fragment.loadLocationUrl(locationUrl, null, bundle)
            // Added once the window is attached, so the fragment's first onResume sees it visible.
            window.decorView.post {
                supportFragmentManager.beginTransaction()
                    .add(R.id.flFragmentContainer, fragment)
                    .commit()
            }
        }

        // Back goes to a shown web dialog first (it listens for OnBackPressedEvent), then to the
        // shown tapp's back rules and history, then from the tapp to the site, then to the site's
        // page history.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val tapp = shownTapp
                when {
                    // While a web dialog is shown, back only posts the event and nothing else
                    // runs.
                    WebDialogWrapper.getInstance()?.isWebDialogShown() == true -> EventBus.getInstance().post(OnBackPressedEvent())
                    tapp?.canGoBack() == true -> tapp.goBack()
                    // hideTapp keeps the view, so showing the tapp again later does not reload it.
                    tapp != null -> hideTapp()
                    // true means the site went back one page; Unit just ends the when, and finish
                    // runs only when nothing else took the press.
                    navigationManager?.openChaynsLocationFragment?.webView?.tryGoBack() == true -> Unit
                    else -> finish()
                }
            }
        })
    }

    /**
     * The manifest keeps the activity, and so the resolved site, through night-mode, rotation and
     * locale changes: the shown site gets the new colour mode or language, the row of tapps is
     * filled again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The old configuration is taken before the field is overwritten, to compare against it
        // below.
        val old = shownConfiguration
        shownConfiguration = Configuration(newConfig)
        // a rotation changes how many tapps fit into the row
        showTappBar()
        // Without an open location fragment, only the row is refilled.
        val fragment = navigationManager?.openChaynsLocationFragment ?: return
        // xor leaves the bits that differ, and the mask keeps only the night bits, so a switch
        // from UI_MODE_NIGHT_NO to UI_MODE_NIGHT_YES reloads the colours while other uiMode
        // changes do not.
        if ((newConfig.uiMode xor old.uiMode) and Configuration.UI_MODE_NIGHT_MASK != 0) fragment.reloadColormode()
        // Configuration.diff returns ActivityInfo.CONFIG_* bits, so only a locale change updates
        // the language.
        if (newConfig.diff(old) and ActivityInfo.CONFIG_LOCALE != 0) fragment.updateLanguage()
    }

    override fun onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(tappsListener)
        // Every tapp view ever shown is in tappViews, so all of them are destroyed here.
        tappViews.values.forEach { it.destroy() }
        // A duplicate that finished itself in onCreate never became currentInstance, so its
        // destroy leaves the living activity and its socket alone.
        if (currentInstance === this) {
            currentInstance = null
            badgesSocket?.close(1000, null)
            badgesSocket = null
        }
        super.onDestroy()
    }

    /**
     * Gives the web view of the shown location fragment what it needs to run the site.
     */
    fun setChaynsWebviewSettings() {
        // Without an open fragment nothing is applied.
        val webView = navigationManager?.openChaynsLocationFragment?.webView ?: return
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.setWebViewClient(MyWebViewClient())
        // Made after the fragment's web view exists, because the chrome client captures that view
        // when it is built.
        webView.setWebChromeClient(ChaynsLocationWebChromeClient())
    }

    fun showHideErrorHeader(show: Boolean) {
        // Can be called from any thread; the view is touched only on the UI thread.
        runOnUiThread {
            val header = tvErrorHeader ?: return@runOnUiThread
            if (show) {
                // The text is set only when showing; hiding keeps the old text.
                header.text = TextStrings.Main.Header.getErrorOffline()
            }
            header.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * Opens the badge-count socket of the logged-in user; each message is stored in PREF_BADGES.
     */
    fun restartBadgesSocket() {
        // The previous socket is closed even when no new one opens, so after logging out no socket
        // remains.
        badgesSocket?.close(1000, null)
        badgesSocket = null

        val token = LoginManager.getInstance().currentToken
        if (!LoginManager.getInstance().isLoggedIn || token == null) {
            return
        }

        val request = Request.Builder()
            .url(getString(R.string.badges_socket_url))
            .header("Authorization", "Bearer $token")
            .build()
        // OkHttp calls this listener on its own thread, not on the UI thread.
        badgesSocket = socketClient.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Each message replaces the stored value, and preference listeners of PREF_BADGES
                // react to it.
                Preferences.setPreference(SlitteApp.appContext, "PREF_BADGES", text)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // A failure is only logged; nothing reopens the socket until restartBadgesSocket
                // runs again.
                Log.w(TAG, t, "Badges socket failed")
            }
        })
    }

    fun closeBadgesSocket() {
        badgesSocket?.close(1000, null)
        badgesSocket = null
        // Closes the hot cards socket as well as the badge socket.
        HotCardsWebSocketManager.getInstance().closeWebSocketConnection(null)
    }

    fun checkHotCards() {
        // Marked as checked before the socket opens.
        SlitteApp.isHotCardsChecked = true
        HotCardsWebSocketManager.getInstance().open(getString(R.string.hotcards_socket_url))
    }

    /**
     * Height of the visible hot cards: in dp for web pages when [inDp], else in px.
     */
    fun calculateCardsLayoutHeight(inDp: Boolean): Int {
        val cards = alHotCards
        if (cards == null || cards.visibility != View.VISIBLE) {
            return 0
        }
        // For example, 300 px at a density of 2.625 gives 114.28, which rounds to 114 dp.
        return if (inDp) (cards.height / resources.displayMetrics.density).roundToInt() else cards.height
    }

    fun updateFragmentBottomMargin() {
        val container = flFragmentContainer ?: return
        val params = container.layoutParams as ViewGroup.MarginLayoutParams
        val margin = calculateCardsLayoutHeight(false)
        // The layout params are set again only on a change, since setting them requests a new
        // layout.
        if (params.bottomMargin != margin) {
            params.bottomMargin = margin
            container.layoutParams = params
        }
    }

    fun onLocationAnimationInStart() {
        flFragmentContainer?.visibility = View.VISIBLE
    }

    fun onLocationAnimationInEnd() {
        updateFragmentBottomMargin()
    }

    fun onLocationAnimationOutStart() {
        alHotCards?.changeVisibility(View.GONE)
    }

    fun onLocationAnimationOutEnd() {
        // Another location fragment may have come in meanwhile; the container is hidden only if
        // none is shown.
        if (navigationManager?.openChaynsLocationFragment?.isShown != true) {
            flFragmentContainer?.visibility = View.GONE
        }
        // Recomputed from the cards' current visibility, which onLocationAnimationOutStart
        // changed.
        updateFragmentBottomMargin()
    }

    fun handleWebViewOnShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ) {
        // A chooser still open is answered first: the web view waits for every callback.
        fileChooserCallback?.onReceiveValue(null)
        fileChooserCallback = filePathCallback
        try {
            // createIntent builds the intent from the page's accepted types and options.
            fileChooserLauncher.launch(fileChooserParams.createIntent())
        } catch (ex: ActivityNotFoundException) {
            Log.w(TAG, ex, "No activity for the file chooser")
            // Cleared and answered at once, so the page is not left waiting for a chooser that
            // never opened.
            fileChooserCallback = null
            filePathCallback.onReceiveValue(null)
        }
    }

    fun hideChaynsLogo() {
        navigationManager?.openChaynsLocationFragment?.centerIcon?.visibility = View.GONE
    }

    fun setCurrentQrCode(qrCode: String?) {
        scannerQrCode = qrCode
    }

    fun closeSlidingQRScanner() {
        Log.v(TAG, "closeSlidingQRScanner", LogData().add("wasVisible", isQRScannerVisible))
        isQRScannerVisible = false
        scannerQrCode = null
    }

    fun hideSlidingQRScanner() {
        isQRScannerVisible = false
    }

    fun forceReloadTapp(tabId: Int) {
        // Dropping the flag marks the tapp as not preloaded.
        preLoadPagesStatus.remove(tabId)

        // Tabs shown as location fragments reload their current page in place.
        val fragment = navigationManager?.getFragmentById(tabId)
        if (fragment is ChaynsLocationFragment) {
            fragment.webView?.reload()
            return
        }

        val tappView = tappViews[tabId]
        if (tappView != null) {
            // Loads the tab's URL from the Tab held in the view's tag, so pages reached inside the
            // tapp are dropped.
            tappView.loadUrl((tappView.tag as Tab).url)
        } else {
            // A tapp not shown yet has no view; its first showTapp loads it fresh.
            Log.v(TAG, "forceReloadTapp: tapp not open", LogData().add("tappId", tabId))
        }
    }

    /**
     * Shows the tapp with the given URL parameter.
     */
    fun selectTappJavascript(tappId: Int, param: String?) {
        // An id that TabManager does not know is logged and ignored.
        val tab = TabManager.getINSTANCE().getTapp(tappId)
        if (tab == null) {
            Log.w(TAG, "selectTappJavascript: tapp not available", LogData().add("tappId", tappId))
            return
        }
        showTapp(tab, param)
    }

    /**
     * Fills the bottom row: in the isChaynsApp variant the navigation tapps that fit, and a more
     * entry listing the others; else the displayed tapps. Gone while there are none.
     */
    private fun showTappBar() {
        val bar = llTappBar ?: return
        // The row is rebuilt from scratch on every call.
        bar.removeAllViews()
        var more = emptyList<Tab>()
        val tapps = if (SlitteApp.isChaynsApp) {
            val bottom = SlitteApp.getMyChaynsBottomNavigationTapps()
            more = SlitteApp.myChaynsMoreViewTapps()
            // Tapps listed in more are left out, and one slot is kept for the more entry. With
            // maxNumberOfItems 5 and three tapps in more, four tapps fit; with more empty, five
            // fit.
            bottom.filter { it !in more }.take(SlitteApp.maxNumberOfItems - if (more.isEmpty()) 0 else 1)
        } else {
            TabManager.getINSTANCE().tapps.filter { it.isDisplayed }
        }
        // Each entry's click captures its own Tab.
        tapps.forEach { tab -> addTappBarEntry(bar, tab.name) { showTapp(tab) } }
        if (more.isNotEmpty()) {
            addTappBarEntry(bar, TextStrings.Tabs.getMore()) { anchor ->
                PopupMenu(this, anchor).apply {
                    // The item id is the index into more, which the click listener maps back to
                    // its Tab.
                    more.forEachIndexed { i, tab -> menu.add(0, i, i, tab.name) }
                    setOnMenuItemClickListener { showTapp(more[it.itemId]); true }
                }.show()
            }
        }
        bar.visibility = if (bar.childCount == 0) View.GONE else View.VISIBLE
    }

    private fun addTappBarEntry(bar: LinearLayout, title: String?, onClick: (View) -> Unit) {
        val entry = TextView(this).apply {
            text = title
            gravity = Gravity.CENTER
            setOnClickListener(onClick)
        }
        // A width of 0 with weight 1 gives every entry an equal share of the row.
        bar.addView(entry, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
    }

    /**
     * Shows [tab] in its tapp web view, made and resumed on its first show. The view loads the
     * tab's URL then, and again when a [param] is added to the tapp's URL params.
     */
    private fun showTapp(tab: Tab, param: String? = null) {
        // Computed before getOrPut, which would add the key.
        val isNew = !tappViews.containsKey(tab.tappID)
        val view = tappViews.getOrPut(tab.tappID) {
            // All tapp views share one placeholder, progress bar and button, which belong to the
            // activity layout.
            ChaynsWebView(this, findViewById(R.id.rlTappPlaceholder), findViewById(R.id.pbTapp), findViewById(R.id.fabTapp),
                ICallback { srlTapp?.isRefreshing = false }, tab, IChaynsWebView.CallBridge { 0 }).also {
                // the error page goes beside the web view, into its holder
                findViewById<ViewGroup>(R.id.flTapps).addView(FrameLayout(this).apply { addView(it) })
                // Resumed once, when made; later shows only switch visibility.
                it.onResume()
            }
        }
        if (view !== shownTapp) {
            // the button belongs to the page that showed it
            findViewById<View>(R.id.fabProgressCircle).visibility = View.GONE
            // Each view's parent is its holder, so only the holder of the chosen view stays
            // visible.
            tappViews.values.forEach { (it.parent as View).visibility = if (it === view) View.VISIBLE else View.GONE }
        }
        shownTapp = view
        rlTappContainer?.visibility = View.VISIBLE
        SlitteApp.setCurrentTappId(tab.tappID)
        if (param != null) {
            SlitteApp.addTappURLParam(tab.tappID, param)
        }
        // For example, a first show loads the URL, a later show without a param only switches
        // views, and a show with a param loads again.
        if (isNew || param != null) {
            view.loadUrl(tab.url)
        }
    }

    /** Back from the shown tapp to the site; the tapp's view is kept for its next show. */
    private fun hideTapp() {
        shownTapp = null
        rlTappContainer?.visibility = View.GONE
        // -1 means that no tapp is shown.
        SlitteApp.setCurrentTappId(-1)
    }

    inner class MyWebViewClient : WebViewClient() {
        private var updateHistoryCallback: ((String) -> Unit)? = null
        /**
         * Set by a main-frame error and reset when a page starts, so onPageFinished keeps the
         * error page up for a failed load.
         */
        private var mainFrameError = false

        fun setUpdateHistoryCallback(callback: (String) -> Unit) {
            updateHistoryCallback = callback
        }

        override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
            // A null URL is ignored.
            url?.let { updateHistoryCallback?.invoke(it) }
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            mainFrameError = false
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            if (request.isForMainFrame) {
                mainFrameError = true
                Log.w(TAG, "Site failed to load", LogData().add("url", request.url.toString()).add("error", error.description))
                fragmentOf(view)?.showErrorPage()
            }
        }

        override fun onPageFinished(view: WebView, url: String?) {
            super.onPageFinished(view, url)
            // Callbacks from a web view that is not the open fragment's view change nothing.
            val fragment = fragmentOf(view) ?: return
            fragment.swipeRefreshLayout?.isRefreshing = false
            if (!mainFrameError) {
                fragment.hideErrorPage()
            }
        }

        /**
         * Compared by identity, so a replaced fragment's web view does not match.
         */
        private fun fragmentOf(view: WebView): ChaynsLocationFragment? =
            navigationManager?.openChaynsLocationFragment?.takeIf { it.webView === view }
    }

    inner class ChaynsLocationWebChromeClient : WebChromeClient() {
        // Built by setChaynsWebviewSettings for the web view of the shown location fragment.
        private val siteWebView = navigationManager?.openChaynsLocationFragment?.webView
        /**
         * True from a shown custom view until it is hidden.
         */
        var isFullscreen = false
            private set
        private var customView: View? = null
        private var customViewCallback: CustomViewCallback? = null

        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            val container = getHTML5VideoContainer()
            // Only one custom view is shown at a time; a second one, or a missing container, is
            // told at once that it is hidden.
            if (customView != null || container == null) {
                callback.onCustomViewHidden()
                return
            }
            container.addView(
                view,
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            )
            container.visibility = View.VISIBLE
            customView = view
            customViewCallback = callback
            isFullscreen = true
        }

        override fun onHideCustomView() {
            // Returns when nothing is shown, so the callback is not answered twice.
            val view = customView ?: return
            getHTML5VideoContainer()?.let {
                it.removeView(view)
                it.visibility = View.GONE
            }
            customView = null
            isFullscreen = false
            // The web view is told only after the view has left the container.
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            handleWebViewOnShowFileChooser(filePathCallback, fileChooserParams)
            // true tells the web view that the request was taken; its callback is answered when
            // the chooser returns.
            return true
        }

        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            // only the site's own host gets the location
            callback.invoke(origin, Uri.parse(origin).host == Uri.parse(siteWebView?.initUrl ?: "").host, false)
        }

        /** A console error goes to the page's error listeners whose address the message contains. */
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            ChaynsWebView.fireErrorListeners(siteWebView?.chaynsWebView, consoleMessage)
            // The super result is returned, so the message is not marked as handled.
            return super.onConsoleMessage(consoleMessage)
        }
    }

    companion object {
        private const val TAG = "SlitteActivity"

        /**
         * Volatile because other code, such as BeaconAction, reads it outside the activity's own
         * callbacks.
         */
        @Volatile
        private var currentInstance: SlitteActivity? = null
        private var finishNextDuplicate = false

        @JvmStatic
        fun getInstance(): SlitteActivity? = currentInstance

        /**
         * The JVM getter is renamed, so it does not clash with getInstance() for Java callers.
         */
        @get:JvmName("getInstanceProperty")
        val instance: SlitteActivity?
            get() = getInstance()

        /**
         * The next instance created while one is alive (e.g. through the home-screen launcher
         * alias) finishes itself.
         */
        fun finishOnNextDuplicateCreate() {
            finishNextDuplicate = true
        }
    }
}
