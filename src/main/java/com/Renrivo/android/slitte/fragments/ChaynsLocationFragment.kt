/*
 * Hosts one site inside a ChaynsLocationWebView, taking its settings from the arguments bundle in
 * onCreate or from a bundle passed to loadLocationUrl. Before loading, it can resolve the URL with
 * an OkHttp HEAD request, which picks up redirects and the "color" and "color-mode" response
 * headers, and it then loads the final locationUrl with headers built by chaynsLoginHeader.
 * Loading waits for the view: a call made before onViewCreated only sets
 * shouldLoadLocationURLAfterCreate, and onViewCreated does the load. Lifecycle callbacks pause,
 * resume and register the web view, recolor the background for dark mode and report animation
 * start and end to SlitteActivity. The flags isShown, isUrlLoaded and isUrlResolved gate
 * token-renewal reloads and decide what the error page's reload button does.
 */
package com.Renrivo.android.slitte.fragments

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.IconView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.Renrivo.android.c2dm.C2DMMessageManager
import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.colors.ColorManager.COLORS.BACKGROUND10
import com.Renrivo.android.colors.ColorManager.COLORS.BLACK
import com.Renrivo.android.colors.ColorManager.COLORS.WHITE
import com.Renrivo.android.colors.ColorManager.MODE
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.slitte.BuildConfig
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsLocationWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.tobit.android.tobittextlib.TobitTextLib
import com.tobit.javaLogger.Log

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class ChaynsLocationFragment : Fragment() {

    private var noPushNotification = false
    /**
     * Sent as the chayns-login header ("1" or "0") and copied to webView.isLogin before every
     * load.
     */
    private var login = false
    /**
     * Passed as the last argument of webView.loadUrl on the normal load path; the expired-token
     * path always passes false instead.
     */
    private var forceSelectLocation = false
    /**
     * Set to true in onPause and back to false in onResume, but only when the fragment is visible
     * at that moment.
     */
    var isWebviewPaused = false
        private set
    /**
     * True once the HEAD response arrived or resolution was skipped. The error page's reload
     * button reloads the web view when this is true, and otherwise runs resolution again.
     */
    var isUrlResolved = false

    var locationUrl: String? = null
    var chaynsSiteMainColor: String? = null
    /**
     * Raw color mode string from a bundle; the colorMode getter maps it to a MODE on first read.
     */
    private var _colorMode: String? = null
    /**
     * Latest in-flight HEAD call, kept so that onDestroy can cancel it.
     */
    private var resolveLocationRequest: Call? = null

    var vChaynsSite: View? = null
        private set
    var centerIcon: ImageView? = null
        private set
    var webView: ChaynsLocationWebView? = null
        private set

    var swipeRefreshLayout: SwipeRefreshLayout? = null
        private set
    /**
     * Turns true only inside the posted block after webView.loadUrl runs. While it is false,
     * checkReloadOnRenewToken may start a load; once it is true, that method only checks for a
     * token change.
     */
    private var isUrlLoaded = false
    var fragmentBottomBorder: View? = null
        private set
    /**
     * Cached error panel built by getClErrorContent. onConfigurationChanged sets it to null so the
     * colors are computed again on the next use.
     */
    private var clErrorContent: ConstraintLayout? = null
    var siteId: String? = null
    var isCreated = false
    /**
     * Lazily derived from _colorMode and cached in the backing field. Setting it directly, as
     * onResponse does, overrides the string, and setting it to null makes the next read derive it
     * again.
     */
    var colorMode: MODE? = null
        get() {
            field?.let { return it }
            // A null _colorMode returns LIGHT without caching it, so a later bundle value still
            // counts; "1" gives DARK, "2" gives PURE, and any other string, such as "0", gives
            // LIGHT.
            val result = when (_colorMode ?: return MODE.LIGHT) {
                "1" -> MODE.DARK
                "2" -> MODE.PURE
                else -> MODE.LIGHT
            }
            // Once cached, later changes to _colorMode have no effect until the field is reset.
            field = result
            return result
        }

    /**
     * Builds the error panel once and caches it. If neither the app context nor the fragment
     * context exists, it returns the current null without building anything. If vChaynsSite is
     * still null, the lookup yields null and the next call tries again.
     */
    private fun getClErrorContent(): ConstraintLayout? {
        val context: Context?
        if (clErrorContent == null) {
            if (SlitteApp.appContext != null) {
                context = SlitteApp.appContext
            } else if (getContext() != null) {
                context = getContext()
            } else {
                return clErrorContent
            }

            //Load all views
            clErrorContent = vChaynsSite?.findViewById(R.id.errorContent)
            // Children are looked up inside the panel, so all three are null when the panel is
            // null.
            val errorText = clErrorContent?.findViewById<TextView>(R.id.errorText)
            val errorButton = clErrorContent?.findViewById<Button>(R.id.errorButton)
            val errorIcon = clErrorContent?.findViewById<IconView>(R.id.errorIcon)

            // The site color is used for the button tint; if parsing throws, the default color
            // scheme color is used instead.
            val themeColor = try {
                Color.parseColor(chaynsSiteMainColor)
            } catch (ex: Exception) {
                SlitteApp.getDefaultColorSchemeColor()
            }
            //Set Background of error content, text and icon
            val backgroundColor = getTappBackground(colorMode ?: MODE.LIGHT, chaynsSiteMainColor)
            clErrorContent?.setBackgroundColor(backgroundColor)
            errorIcon?.alpha = 0.3f
            // Only DARK gets white text and icon; LIGHT and PURE both get black.
            if (colorMode == MODE.DARK) {
                errorText?.setTextColor(WHITE.color)
                errorIcon?.setTextColor(WHITE.color)
            } else {
                errorText?.setTextColor(BLACK.color)
                errorIcon?.setTextColor(BLACK.color)
            }

            //Set Button background
            val drawable = ContextCompat.getDrawable(context!!, R.drawable.rounded_corner)
            drawable?.let {
                val lightTransparent = 0.77f
                val darkTransparent = 0.88f

                // calculateColor receives 0.88 for DARK or 0.77 otherwise, together with the theme
                // color and white. SRC_ATOP then paints the result only where the rounded shape is
                // opaque, so the shape keeps its outline.
                val newColor = ColorManager.getINSTANCE().calculateColor(
                        if (colorMode == MODE.DARK) darkTransparent else lightTransparent,
                        themeColor,
                        WHITE.color
                )
                it.setColorFilter(newColor, PorterDuff.Mode.SRC_ATOP)

                errorButton?.background = it
            }

            //Set Button Click listener
            errorButton?.setOnClickListener(View.OnClickListener {
                if (!NetworkUtils.isNetworkAvailable()) {
                    showErrorPage(true)
                    return@OnClickListener
                }

                val animOut = AnimationUtils.loadAnimation(context, R.anim.fade_out)
                animOut.interpolator = DecelerateInterpolator()
                errorText?.startAnimation(animOut)
                errorButton.startAnimation(animOut)
                errorIcon?.startAnimation(animOut)
                // Local copy so the nullable property can be smart-cast inside the listener.
                val webView = webView
                if (webView != null) {
                    // A resolved URL only needs a reload. An unresolved one blanks the page, waits
                    // 1000 ms, then runs resolution again with a null bundle so the stored
                    // settings stay unchanged.
                    if (isUrlResolved) {
                        webView.reload()
                    } else {
                        webView.loadUrl("about:blank")
                        Handler(Looper.getMainLooper()).postDelayed({ loadLocationUrl(locationUrl!!, additionalParams, null) }, 1000)
                    }
                }
            })
        }
        return clErrorContent
    }
    /**
     * When non-empty, customDomain combined with tappIdUrl replaces locationUrl in onCreate and in
     * every loadLocationUrl call.
     */
    var customDomain: String? = null
    var tappIdUrl: String? = null

    /**
     * Read from BUNDLE_SHOW_ANIMATION_IN, default true. When it is false, isShown is set at once
     * and onViewCreated reports the end of the enter animation itself.
     */
    private var withAnim = false
    /**
     * Setting it to true while a URL is already loaded runs checkReloadOnRenewToken.
     * onCreateAnimation toggles it on every animation start.
     */
    var isShown = false
        set(value) {
            if (value && isUrlLoaded) {
                checkReloadOnRenewToken()
            }
            field = value
        }
    /**
     * Compared with SlitteActivity.smartClientTappId in reloadColormode to decide whether an
     * expired web token blocks recoloring.
     */
    var fragmentTappId = 0
        private set
    private var isViewCreated = false
    /**
     * Set when loadLocationUrl() runs before onViewCreated; onViewCreated then performs the
     * deferred load.
     */
    private var shouldLoadLocationURLAfterCreate = false
    /**
     * Set only from INTENT_ASYNC_LOAD_URL in a loadLocationUrl bundle; it stops onCreateView from
     * starting the load.
     */
    private var preventLoadURLOnCreate = false

    /**
     * Cleared in onDestroy, and replaced by each bundle passed to loadLocationUrl, with null when
     * the key is missing.
     */
    var fragmentQrCode: String? = null
    var isStickyLocation = false
        private set
    /**
     * Extra parameter string for checkAndCorrectUrl. It is empty until a bundle reaches
     * loadLocationUrl, which stores the additionParam given there.
     */
    private var additionalParams = ""

    /**
     * Rebuilt on every read, so each load sends the token that is current at that moment.
     * Authorization is added only when a token exists, and hotCardsLayoutHeight only in the chayns
     * app.
     */
    val chaynsLoginHeader: Map<String, String>
        get() {
            val headers = HashMap<String, String>()

            LoginManager.instance.currentToken?.let {
                headers["Authorization"] = "Bearer $it"
            }
            headers["X-mychanys"] = BuildConfig.VERSION_CODE.toString()
            headers["chayns-login"] = if (login) "1" else "0"
            headers["Accept-Language"] = TobitTextLib.getAppLang()
            headers["incognito-mode"] = LoginManager.instance.getIncognitoMode()
            if (SlitteApp.isChaynsApp) {
                headers["hotCardsLayoutHeight"] =
                    SlitteActivity.instance?.calculateCardsLayoutHeight(true).toString()
            }
            return headers
        }

    /**
     * One client per fragment, created on the first resolution.
     */
    private val resolveLocationClient: OkHttpClient by lazy { OkHttpClient() }


    /**
     * isCreated lets the first onResume after creation skip the token check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isCreated = true

        arguments?.let { bundle ->

            withAnim = bundle.getBoolean("BUNDLE_SHOW_ANIMATION_IN", true)
            // isUrlLoaded is still false here, so the isShown setter does not trigger a token
            // check.
            if (!withAnim) isShown = true

            // If loadLocationUrl already set a URL before onCreate, the arguments do not overwrite
            // those settings. withAnim and isShown are still taken from the arguments.
            if (locationUrl != null) return

            locationUrl = SlitteURLHelper.checkAndCorrectUrl(bundle.getString("INTENT_EXTRA_URL_EXTERN"))
            _colorMode = bundle.getString("INTENT_COLOR_MODE")
            chaynsSiteMainColor = bundle.getString("INTENT_MAIN_COLOR")
            noPushNotification = bundle.getBoolean("INTENT_NOPUSHNOTIFICATION")
            login = bundle.getBoolean("INTENT_LOGIN")
            forceSelectLocation = bundle.getBoolean("BUNDLE_FORCE_SELECT_LOCATION")

            siteId = bundle.getString("INTENT_SITEID")

            isStickyLocation = bundle.getBoolean("BUNDLE_STICKY_LOCATION", false)
            fragmentTappId = bundle.getInt("INTENT_FRAGMENT_TAPPID")
            // Defaults to the current value, so a custom domain set earlier survives when the key
            // is absent.
            customDomain = bundle.getString("BUNDLE_CUSTOM_DOMAIN", customDomain)
            tappIdUrl = bundle.getString("TAPP_ID_URL", "")
            fragmentQrCode = bundle.getString("SITE_TAPP_QRCODE", null)

            // A custom domain wins over INTENT_EXTRA_URL_EXTERN; additionalParams is normally
            // still empty at this point.
            if (!customDomain.isNullOrEmpty()) {
                locationUrl = SlitteURLHelper.checkAndCorrectUrl(customDomainUrl, additionalParams)
            }
        }
    }

    /**
     * Creates the view which contains the WebView for a site. If the view already exists,
     * it is used again.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // All setup runs only on the first call; later calls return the same cached view with its
        // web view.
        if (vChaynsSite == null) {
            vChaynsSite = inflater.inflate(R.layout.dialog_layout, container, false)

            // Set Texts
            vChaynsSite?.findViewById<Button>(R.id.errorButton)?.setText(TextStrings.General.getReload())
            vChaynsSite?.findViewById<TextView>(R.id.errorText)?.setText(TextStrings.ChaynsWebView.getSiteNotLoaded())

            // Prepare swipeRefreshAbleLayout for usage
            swipeRefreshLayout = vChaynsSite?.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
            // The cast expects LinearLayout params from the layout; with a null layout the margin
            // step is skipped.
            val swipeLayoutParams = swipeRefreshLayout?.layoutParams as LinearLayout.LayoutParams?
            // keep the content below the status bar
            if (SlitteApp.isChaynsApp && swipeLayoutParams != null) {
                // Pushes the swipe container below the status bar in the chayns app.
                swipeLayoutParams.topMargin = SlitteApp.getStatusBarHeightNew(requireActivity())
            }
            swipeRefreshLayout?.fitsSystemWindows = true

            // Pull-to-refresh reloads the current page without resolving the URL again.
            swipeRefreshLayout?.setOnRefreshListener {
                webView?.reload()
            }

            // requireContext throws IllegalStateException when the fragment is not attached; the
            // exception is only logged.
            try {
                webView = ChaynsLocationWebView(requireContext())
            } catch (ex: IllegalStateException) {
                Log.w(TAG, ex, "ChaynsLocationFragment Context is null!")
            }

            val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            )

            //add webview to swipeRefreshAbleLayout
            if (webView!!.parent == null) {
                // Adds the web view only when it has no parent yet, because a view can have just
                // one parent.
                swipeRefreshLayout?.addView(webView, params)
            }

            // Set correct background
            var colorModeDark = SlitteApp.isDarkModeOn(activity)
            // Dark if the system dark mode is on or the activity's locationColorMode is DARK;
            // onResume and onHiddenChanged use the same rule.
            if (!colorModeDark) {
                colorModeDark = SlitteActivity.instance?.locationColorMode == MODE.DARK
            }
            setBackgroundColor(colorModeDark)

            centerIcon = vChaynsSite?.findViewById<ImageView>(R.id.centerIcon)
            SlitteActivity.instance?.setChaynsWebviewSettings()

            // During this first creation isViewCreated is still false, so loadLocationUrl() only
            // sets shouldLoadLocationURLAfterCreate, and onViewCreated does the actual load.
            if (!preventLoadURLOnCreate) loadLocationUrl()

            // The error header is shown exactly when no network is available.
            SlitteActivity.instance?.showHideErrorHeader(!NetworkUtils.isNetworkAvailable())

            fragmentBottomBorder = vChaynsSite?.findViewById<View>(R.id.fragmentBottomBorder)
        }
        return vChaynsSite
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must be set before the deferred load, or loadLocationUrl() would only set the flag
        // again.
        isViewCreated = true
        if (shouldLoadLocationURLAfterCreate) {
            loadLocationUrl()
        }

        // Hot cards stay hidden unless showHotCards is exactly true; a null web view also counts
        // as hidden.
        val hotCardsHiddenInFragment = webView?.showHotCards != true
        val visibility = if (hotCardsHiddenInFragment) View.GONE else View.VISIBLE
        SlitteActivity.instance?.alHotCards?.changeVisibility(visibility)

        // Without an enter animation, onCreateAnimation never reports its end, so the end is
        // reported here.
        if (!withAnim) {
            SlitteActivity.instance?.onLocationAnimationInEnd()

            SlitteActivity.instance?.updateFragmentBottomMargin()
        }
    }

    override fun onResume() {
        super.onResume()
        var colorModeDark = SlitteApp.isDarkModeOn(activity)
        if (!colorModeDark) {
            colorModeDark = SlitteActivity.instance?.locationColorMode == MODE.DARK
        }
        setBackgroundColor(colorModeDark)
        try {
            // Timers, resume and EventBus registration run only while the fragment is visible; a
            // hidden fragment stays paused.
            if (isVisible) {
                webView?.resumeTimers()
                webView?.onResume()
                if (webView != null) {
                    EventBus.getInstance().register(webView)
                }

                isWebviewPaused = false
            }
        } catch (ex: Exception) {
            Log.v(TAG, ex)
        }

        // The first resume after onCreate only clears isCreated; later resumes check whether the
        // token changed.
        if (!isCreated) {
            checkReloadOnRenewToken()
        } else {
            isCreated = false
        }

    }


    override fun onPause() {
        super.onPause()
        // Outside the chayns app the QR scanner is hidden on pause, except while a photo
        // permission request is open.
        if (!SlitteApp.isChaynsApp && !PermissionManager.isPhotoPermissionRequestOpen()) {
            SlitteActivity.instance?.hideSlidingQRScanner()
        }
        if (webView != null) {
            try {
                // Set before the calls that may throw, so the flag reads paused even if onPause or
                // unregister fails.
                isWebviewPaused = true
                webView?.onPause()
                EventBus.getInstance().unregister(webView)
            } catch (ex: Exception) {
                Log.v(TAG, ex)
            }

        }
    }

    override fun onDestroy() {
        // Cancelling makes both OkHttp callbacks see isCanceled() and return without loading.
        if (resolveLocationRequest != null && !resolveLocationRequest!!.isCanceled()) {
            resolveLocationRequest?.cancel()
        }

        webView?.loadUrl("about:blank")
        webView?.stopLoading()

        // Drops pending posted work on the web view's handler, including load blocks posted by
        // loadLocationUrl().
        webView?.handler?.removeCallbacksAndMessages(null)

        webView?.onPause()
        webView?.destroyDrawingCache()
        webView?.removeAllViews()
        // Detaches the web view from its parent before destroy so the view tree no longer holds
        // it.
        if ((webView?.parent is ViewGroup)) {
            (webView?.parent as ViewGroup).removeView(webView)
        }
        webView?.setWebChromeClient(null)
        webView?.tag = null
        webView?.clearHistory()
        webView?.destroy()

        // Setting false runs no reload, because the setter only acts on true.
        isShown = false

        fragmentQrCode = null

        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Runs only when the fragment becomes visible again; hiding changes nothing.
        if (!hidden) {
            var colorModeDark  = SlitteApp.isDarkModeOn(activity)
            if (!colorModeDark) {
                colorModeDark = SlitteActivity.instance?.locationColorMode == MODE.DARK
            }
            setBackgroundColor(colorModeDark)

            val bgColor = getTappBackground(colorMode, chaynsSiteMainColor)
            // Outside the chayns app the status bar takes ColorManager's tappBackground; in the
            // app it takes this site's computed background.
            val statusBarColor: Int = if (!SlitteApp.isChaynsApp) ColorManager.getINSTANCE().tappBackground else bgColor

            SlitteApp.setStatusBarColor(SlitteActivity.instance, statusBarColor)

            val isColorModeDark = colorMode == MODE.DARK
            SlitteApp.setStatusBarTextColor(SlitteActivity.instance, isColorModeDark)

            val hotCardsHiddenInFragment = webView?.showHotCards != true
            val visibility = if (hotCardsHiddenInFragment) View.GONE else View.VISIBLE
            SlitteActivity.instance?.alHotCards?.changeVisibility(visibility)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // NIGHT_YES follows PREF_ENABLE_SYSTEMCOLORMODE, default true. NIGHT_NO is dark only if
        // the navigation manager's open location fragment is DARK. Other uiMode values leave the
        // background as it is.
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
            Configuration.UI_MODE_NIGHT_YES -> {
                val isColorModeAuto = Preferences.getPreference(
                        SlitteApp.appContext,
                        "PREF_ENABLE_SYSTEMCOLORMODE",
                        true
                )
                setBackgroundColor(isColorModeAuto)
            }
            Configuration.UI_MODE_NIGHT_NO -> {
                val manager: BaseNavigationManager? = SlitteActivity.instance?.navigationManager
                val openFragment = manager?.openChaynsLocationFragment
                if (openFragment?.colorMode == MODE.DARK) {
                    setBackgroundColor(true)
                } else {
                    setBackgroundColor(false)
                }
            }
        }
        //Reset ErrorPage colors
        clErrorContent = null
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // With no animation resource, no listener is attached and no start or end is reported.
        if (nextAnim == 0) {
            return null
        }

        val anim = AnimationUtils.loadAnimation(activity, nextAnim)

        anim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                // Toggling assumes enter and exit animations alternate: enter turns isShown true,
                // exit turns it false.
                isShown = !isShown
                val activity = activity
                // A null activity also passes this check, and the safe calls below then do
                // nothing.
                if (activity == null || activity is SlitteActivity) {
                    if (isShown) {
                        (activity as SlitteActivity?)?.onLocationAnimationInStart()
                    } else {
                        (activity as SlitteActivity?)?.onLocationAnimationOutStart()
                    }
                }
            }

            override fun onAnimationEnd(animation: Animation) {
                val activity = activity
                if (activity == null || activity is SlitteActivity) {
                    // Enter-end is reported only when shown and both the web view and the site
                    // view are visible; every other case reports exit-end.
                    if (isShown && (webView?.visibility == View.VISIBLE && vChaynsSite?.visibility == View.VISIBLE)) {
                        (activity as SlitteActivity?)?.onLocationAnimationInEnd()
                    } else {
                        (activity as SlitteActivity?)?.onLocationAnimationOutEnd()
                    }
                }
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })

        return anim
    }

    /**
     * Clearing isShown here runs no reload. Grouped notifications for this site are then taken and
     * removed.
     */
    override fun onDetach() {
        super.onDetach()
        isShown = false
        if (siteId != null) {
            C2DMMessageManager.getInstance().getAndRemoveGroupedNotifications(siteId!!)
        }
    }

    /**
     * Plain concatenation: customDomain "X" and tappIdUrl "/t" give "X/t". Callers use it only
     * when customDomain is not empty or blank.
     */
    private val customDomainUrl: String
        get() = "$customDomain$tappIdUrl"

    /**
     * Acts only in the chayns app once the view exists. The color is posted to the main looper, so
     * callers on any thread do not touch the view directly.
     */
    private fun setBackgroundColor(isDarkMode: Boolean) {
        try {
            if (SlitteApp.isChaynsApp && vChaynsSite != null) {
                Handler(Looper.getMainLooper()).post {
                    if (!isDarkMode) {
                        vChaynsSite?.setBackgroundColor(
                                ContextCompat.getColor(
                                        SlitteApp.appContext!!,
                                        R.color.fragment_background_light_mode
                                )
                        )
                    } else {
                        vChaynsSite?.setBackgroundColor(
                                ContextCompat.getColor(
                                        SlitteApp.appContext!!,
                                        R.color.fragment_background_dark_mode
                                )
                        )

                    }
                }
            }
        } catch (ignored: IllegalStateException) {
        }
    }

    /**
     * Without network, shows the error page on the UI thread. If nothing is loaded yet and the web
     * token is valid, it loads unless checkAccessTokenChange reports a change. Otherwise it only
     * calls checkAccessTokenChange.
     */
    fun checkReloadOnRenewToken() {
        if (NetworkUtils.isNetworkAvailable()) {
            if (!isUrlLoaded && !LoginManager.instance.isWebTokenExpired) {
                var wasChaynsTokenChanged = false
                if (webView?.chaynsWebView != null) {
                    wasChaynsTokenChanged = webView?.chaynsWebView!!.checkAccessTokenChange()
                }
                //reload Url only if at least the message about the refreshed token wasn't sent
                if (!wasChaynsTokenChanged) loadLocationUrl()
            } else {
                if (webView?.chaynsWebView != null) {
                    webView?.chaynsWebView!!.checkAccessTokenChange()
                }
            }
        } else {
            activity?.runOnUiThread { showErrorPage(false) }
        }
    }

    /**
     * Resolves the given url and loads the resulting location url in the WebView.
     */
    fun loadLocationUrl(url: String, additionParam: String?, bundle: Bundle?, resolvedLocationCallback: ((String?, Int?) -> Unit)? = null) {
        // Empty input returns before any state changes. Otherwise the bundle, custom domain and
        // skip flag update locationUrl, and a HEAD request may resolve it; every path ends in
        // loadLocationUrl().
        if (TextUtils.isEmpty(url)) return
        // Each key defaults to the stored value, so a key missing from the bundle keeps the
        // previous setting.
        if (bundle != null) {
            //Save all Intent Parameters in the locationFragment

            additionalParams = additionParam ?: ""
            locationUrl = SlitteURLHelper.checkAndCorrectUrl(
                    bundle.getString("INTENT_EXTRA_URL_EXTERN", locationUrl), additionalParams
            )
            _colorMode = bundle.getString("INTENT_COLOR_MODE", _colorMode)

            chaynsSiteMainColor = bundle.getString("INTENT_MAIN_COLOR", chaynsSiteMainColor)
            withAnim = bundle.getBoolean("BUNDLE_SHOW_ANIMATION_IN", withAnim)
            noPushNotification = bundle.getBoolean("INTENT_NOPUSHNOTIFICATION", noPushNotification)
            login = bundle.getBoolean("INTENT_LOGIN", login)
            forceSelectLocation = bundle.getBoolean("BUNDLE_FORCE_SELECT_LOCATION", forceSelectLocation)
            // When the site id changes, grouped notifications of the old site are removed first.
            if (siteId != null && siteId != bundle.getString("INTENT_SITEID", siteId)) {
                C2DMMessageManager.getInstance().getAndRemoveGroupedNotifications(siteId!!)
            }
            siteId = bundle.getString("INTENT_SITEID", siteId)

            isStickyLocation = bundle.getBoolean("BUNDLE_STICKY_LOCATION", isStickyLocation)
            fragmentTappId = bundle.getInt("INTENT_FRAGMENT_TAPPID", fragmentTappId)
            preventLoadURLOnCreate = bundle.getBoolean("INTENT_ASYNC_LOAD_URL", preventLoadURLOnCreate)

            customDomain = bundle.getString("BUNDLE_CUSTOM_DOMAIN", customDomain)
            // Unlike most other keys, a missing TAPP_ID_URL resets to empty instead of keeping the
            // old value.
            tappIdUrl = bundle.getString("TAPP_ID_URL", "")
            fragmentQrCode = bundle.getString("SITE_TAPP_QRCODE", null)
        }

        // Runs with or without a bundle, so a custom domain set earlier always replaces
        // locationUrl.
        if (!customDomain.isNullOrEmpty()) {
            locationUrl = SlitteURLHelper.checkAndCorrectUrl(customDomainUrl, additionParam)
        }

        // INTENT_EXTRA_PREVENT_LOCATION_URL_RESOLVED skips the HEAD request: the URL counts as
        // resolved and loads at once.
        if (bundle != null && bundle.getBoolean("INTENT_EXTRA_PREVENT_LOCATION_URL_RESOLVED", false)) {
            locationUrl = if (customDomain.isNullOrBlank()) {
                SlitteURLHelper.checkAndCorrectUrl(locationUrl, additionParam)
            } else {
                SlitteURLHelper.checkAndCorrectUrl(customDomainUrl, additionalParams)
            }
            isUrlResolved = true
            loadLocationUrl()
            return
        }

        // HEAD fetches only status and headers. OkHttp follows redirects by default, so the
        // response request URL is the final address.
        val request: Request = Request.Builder()
            .url(url)
            .cacheControl(CacheControl.Builder()
                .maxAge(10, TimeUnit.DAYS)
                .build())
            .head()
            .build()

        // Cleared before the call, so the reload button resolves again until a response arrives.
        isUrlResolved = false
        // The new call replaces the stored reference; only this latest call is cancelled in
        // onDestroy.
        resolveLocationRequest = resolveLocationClient.newCall(request)

        resolveLocationRequest?.enqueue(object : Callback {
            // Runs on an OkHttp background thread. A failure still loads the page, using the
            // unresolved URL or the custom domain URL.
            override fun onFailure(call: Call, e: IOException) {
                isUrlResolved = false
                if (call.isCanceled()) {
                    Log.v(TAG, "openLocationRequest was canceled")
                    return
                }

                Log.w(TAG, e, "openLocationRequest failed")

                locationUrl =
                    if (customDomain.isNullOrBlank()) {
                        SlitteURLHelper.checkAndCorrectUrl(url, additionParam)
                    } else {
                        SlitteURLHelper.checkAndCorrectUrl(customDomainUrl, additionalParams)
                    }


                loadLocationUrl()
            }

            // A header "color: 3A7FBE" becomes "#3A7FBE". A non-numeric color-mode header is
            // treated as missing. A header value of 1 gives DARK, 2 gives PURE, and any other
            // number gives LIGHT.
            override fun onResponse(call: Call, response: Response) {
                if (call.isCanceled()) {
                    Log.v(TAG, "openLocationRequest was canceled")
                    return
                }
                isUrlResolved = true

                val mainColorString: String? = response.header("color")
                var colorModeId: Int?

                try {
                    colorModeId = response.header("color-mode")?.toInt()
                } catch (ex: NumberFormatException) {
                    colorModeId = null
                }

                if (mainColorString != null) chaynsSiteMainColor = "#$mainColorString"
                if (colorModeId != null) {
                    val newColorMode = when (colorModeId) {
                        1 -> MODE.DARK
                        2 -> MODE.PURE
                        else -> MODE.LIGHT
                    }
                    colorMode = newColorMode
                }

                // The callback receives the raw header values before locationUrl is updated.
                resolvedLocationCallback?.invoke(mainColorString, colorModeId)

                //If not successful load Failback Version
                if (response.code != 200) {
                    // A non-200 final status falls back to the original URL; since redirects are
                    // followed, this code is the status of the last hop.
                    locationUrl = SlitteURLHelper.checkAndCorrectUrl(url, additionParam)
                } else if (customDomain.isNullOrBlank()) {
                    //Because of Redirects
                    val redirectUrl = response.request.url.toString()
                    // Uses the URL after redirects, so the web view skips the same redirect chain.
                    locationUrl = SlitteURLHelper.checkAndCorrectUrl(redirectUrl, additionParam)
                } else {
                    // With a custom domain, the redirect target is ignored and the domain URL is
                    // used.
                    locationUrl = SlitteURLHelper.checkAndCorrectUrl(customDomainUrl, additionalParams)
                }

                loadLocationUrl()
            }
        })
    }

    /**
     * Runs on the main dispatcher because it changes view texts; it then reloads so the page and
     * error texts use the new language.
     */
    fun updateLanguage() {
        CoroutineScope(Dispatchers.Main).launch {

            vChaynsSite?.findViewById<Button>(R.id.errorButton)?.setText(TextStrings.General.getReload())
            vChaynsSite?.findViewById<TextView>(R.id.errorText)?.setText(TextStrings.ChaynsWebView.getSiteNotLoaded())

            loadLocationUrl()
            if (!NetworkUtils.isNetworkAvailable()) {
                showErrorPage(true)
            }
        }
    }

    fun loadLocationUrl() {
        // An empty URL stops here, before isLogin is updated.
        if (TextUtils.isEmpty(locationUrl)) {
            return
        }
        webView?.isLogin = login
        // Before onViewCreated, the load is only marked for later.
        if (!isViewCreated) {
            //wait for creation of the view
            shouldLoadLocationURLAfterCreate = true
        } else {
            // The first load after the smart client token expired sets initUrl and
            // wasTokenExpired, and always passes false instead of forceSelectLocation.
            if (!isUrlLoaded && SlitteActivity.instance?.wasSmartClientTokenExpired == true) {
                webView?.post {
                    webView?.initUrl = locationUrl
                    webView?.wasTokenExpired = true
                    webView?.loadUrl(
                            locationUrl ?: "",
                            chaynsLoginHeader,
                            siteId,
                            false
                    )
                    isUrlLoaded = true
                }
            } else {
                //load url into ChaynsWebView
                webView?.post {
                    webView?.loadUrl(
                            locationUrl ?: "",
                            chaynsLoginHeader,
                            siteId,
                            forceSelectLocation
                    )
                    isUrlLoaded = true
                }
            }
        }
    }

    /**
     * Starts at -1 so the first reloadColormode call always differs from both ids, 0 and 1.
     */
    private var currentColorMode = -1
    /**
     * Returns if the fragment is not added, or if this not-yet-loaded fragment is the smart client
     * tapp and the web token expired. Outside the chayns app the id is always 0.
     */
    fun reloadColormode() {
        if (!isAdded) return
        if (!isUrlLoaded && fragmentTappId == SlitteActivity.instance?.smartClientTappId) {
            if (LoginManager.instance.isWebTokenExpired) return
        }
        val isDarkMode = if (SlitteApp.isChaynsApp) {
            SlitteActivity.instance?.locationColorMode == MODE.DARK || SlitteApp.isDarkModeOn(SlitteActivity.instance)
        } else {
            false
        }
        val newColorModeId = if (isDarkMode) 1 else 0
        if (newColorModeId != currentColorMode) {
            if (webView != null) {
                //Check if the html5 spezification for the color change is available
                if (webView!!.chaynsWebView.hasCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE)) {
                    try {
                        val changeDesignJson = DesignSettingsChanged.DesignSettingsResponse(newColorModeId)
                        webView!!.chaynsWebView.getCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE)
                            .callback(changeDesignJson)
                    } catch (ex: Exception) {
                        Log.e(TAG, ex, "Update color exception")
                    }
                } else {
                    //reload the site
                    Handler(Looper.getMainLooper()).post {
                        webView?.let {
                            val url = it.url
                            if (url != null) {
                                it.loadUrl(
                                    it.getUrlWithAdditionalParams(url),
                                    chaynsLoginHeader
                                )
                            }
                        }
                    }
                }
                // Stored only when the web view exists, so with a null web view the next call
                // tries again.
                currentColorMode = newColorModeId
                // The id is compared with MODE.DARK.ordinal to choose the border color.
                val dividerColor = if (newColorModeId == MODE.DARK.ordinal) {
                    ContextCompat.getColor(
                        SlitteApp.appContext!!,
                        R.color.custom_bootom_nav_bar_border_dark_mode
                    )
                } else {
                    ContextCompat.getColor(
                        SlitteApp.appContext!!,
                        R.color.custom_bootom_nav_bar_border_light_mode
                    )
                }
                fragmentBottomBorder?.setBackgroundColor(dividerColor)
            }
        }
    }

    /**
     * Fades the panel in unless it is already visible at full alpha; force fades it in anyway.
     * Each getClErrorContent call returns the cached panel once built.
     */
    fun showErrorPage(force: Boolean = false) {
        if (getClErrorContent()?.visibility != View.VISIBLE || getClErrorContent()?.alpha != 1f || force) {
            val errorText = getClErrorContent()?.findViewById<TextView>(R.id.errorText)
            val errorButton = getClErrorContent()?.findViewById<Button>(R.id.errorButton)
            val errorIcon = getClErrorContent()?.findViewById<IconView>(R.id.errorIcon)
            val animIn = AnimationUtils.loadAnimation(SlitteApp.appContext, R.anim.fade_in)
            animIn.interpolator = DecelerateInterpolator()
            errorText?.startAnimation(animIn)
            errorButton?.startAnimation(animIn)
            errorIcon?.startAnimation(animIn)
            getClErrorContent()?.alpha = 1f
            getClErrorContent()?.visibility = View.VISIBLE
        }
    }

    fun hideErrorPage() {
        // Alpha drops to 0 at once, so a later showErrorPage sees the panel as not fully shown;
        // visibility turns GONE when the fade-out ends.
        getClErrorContent()?.alpha = 0f
        val animOut = AnimationUtils.loadAnimation(SlitteApp.appContext, R.anim.fade_out)
        animOut.interpolator = DecelerateInterpolator()
        animOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}
            override fun onAnimationEnd(animation: Animation) {
                getClErrorContent()?.visibility = View.GONE
            }
            override fun onAnimationRepeat(animation: Animation) {}
        })
        getClErrorContent()?.startAnimation(animOut)
    }

    /**
     * A null mainColor gives plain white. LIGHT or null mode passes 0.07 with white, PURE passes
     * 0.00 with white, and DARK passes 0.10 with BACKGROUND10. For DARK with "#3A7FBE" this calls
     * calculateColor(0.10, that color, BACKGROUND10.color).
     */
    private fun getTappBackground(colorMode: MODE?, mainColor: String?): Int {
        var bgColor = Color.WHITE
        if (mainColor == null) {
            return bgColor
        }
        var additionalWhiteBy = 0.07f
        var whiteTo = WHITE.color
        when (colorMode) {
            MODE.PURE -> {
                additionalWhiteBy = 0.00f
                whiteTo = WHITE.color
            }

            MODE.DARK -> {
                additionalWhiteBy = 0.10f
                whiteTo = BACKGROUND10.color
            }

            else -> {}
        }

        try {
            bgColor = ColorManager.getINSTANCE().calculateColor(additionalWhiteBy, Color.parseColor(mainColor), whiteTo)
        } catch (exception: Exception) {
            exception.printStackTrace()
            // If parsing mainColor throws, white becomes the base color with the same factor and
            // target.
            bgColor = ColorManager.getINSTANCE().calculateColor(additionalWhiteBy, Color.WHITE, whiteTo)
        }
        return bgColor
    }

    companion object {
        /**
         * Log tag is the fully qualified class name.
         */
        private val TAG: String = ChaynsLocationFragment::class.java.name
    }
}
