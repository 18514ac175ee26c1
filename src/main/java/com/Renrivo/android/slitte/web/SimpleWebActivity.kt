/*
 * Shows a single web page in a full-screen activity and styles its toolbar, status bar, navigation
 * bar and background to match the app. onCreate reads the URL, title and auth flag from the start
 * intent and builds one header map. That map goes with both the first load and later
 * pull-to-refresh loads. MyWebViewClient decides which links stay in the WebView and stops the
 * refresh spinner when a page finishes. Otto keyboard events move the bottom margin of the main
 * layout, and onDestroy takes the WebView apart before the activity ends.
 */
package com.Renrivo.android.slitte.web

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.SlitteURLHelper
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.BuildConfig
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.FileManager
import com.Renrivo.android.slitte.events.OnShowKeyboardEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.utils.events.EventBus
import com.squareup.otto.Subscribe
import com.tobit.javaLogger.Log
import java.io.File
import kotlin.math.roundToInt

class SimpleWebActivity : BaseFragmentActivity() {

    /**
     * Back first walks the WebView history. Only when there is no page to go back to does it close
     * the activity, with no transition animation.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (myWebView != null && myWebView!!.canGoBack()) {
                myWebView!!.goBack()
            } else {
                finish()
                overridePendingTransition(R.anim.no_anim, R.anim.no_anim)
            }
        }
    }

    private var mainLayout: RelativeLayout? = null
    private var rlRoot: RelativeLayout? = null
    /**
     * Holds the main layout's bottom margin while the keyboard is shown, so it can be put back
     * when the keyboard hides.
     */
    private var currentBottomMargin: Int = 0
    private var mySwipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Created in code rather than inflated. onDestroy nulls it, so later access goes through null
     * checks.
     */
    private var myWebView: ChaynsLocationWebView? = null
    private var siteTitle: String? = null
    /**
     * Start URL from the intent. The refresh listener also compares hosts against it, so it stays
     * fixed after onCreate.
     */
    private var url: String? = null
    /**
     * Read from the intent. When true, the current login token is sent as a bearer Authorization
     * header.
     */
    private var sendAuth = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.simple_webview)

        // Bound to this activity's lifecycle, so the callback is removed when the activity is
        // destroyed.
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)

        EventBus.getInstance().register(this)

        mainLayout = findViewById<RelativeLayout>(R.id.mainLayout)
        rlRoot = findViewById<RelativeLayout>(R.id.rlRoot)

        mySwipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeContainer)

        // Runs before the WebView is added, and only needs the views found above.
        setContainerBackground()

        // The WebView is added to the swipe layout as its child, so a pull-down gesture at the top
        // of the page triggers the refresh listener.
        myWebView = ChaynsLocationWebView(this)
        myWebView?.layoutParams =
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )

        mySwipeRefreshLayout?.addView(myWebView)

        CookieManager.getInstance().setAcceptThirdPartyCookies(myWebView, true)

        val startIntent = intent
        if (startIntent != null) {
            if (startIntent.hasExtra(INTENT_EXTRA_URL_EXTERN)) {
                url = startIntent.getStringExtra(INTENT_EXTRA_URL_EXTERN)
            }

            // Read by its literal key, which has no constant in the companion object.
            if (startIntent.hasExtra("INTENT_EXTRA_SEND_AUTH")) {
                sendAuth = startIntent.getBooleanExtra("INTENT_EXTRA_SEND_AUTH", false)
            }

            if (startIntent.hasExtra(INTENT_EXTRA_TITLE)) {
                supportActionBar?.title = startIntent.getStringExtra(INTENT_EXTRA_TITLE)
            }

        }

        // Additional Header
        val additionalHeader = HashMap<String, String>()
        // The token is read once, here. The header map built from it is reused for every later
        // load.
        val token = LoginManager.getInstance().currentToken
        if (sendAuth) {
            additionalHeader["Authorization"] = "Bearer $token"
        }
        // Sent on every load from this activity, whether or not the auth header is present.
        additionalHeader["X-mychanys"] = BuildConfig.VERSION_CODE.toString()

        myWebView?.webViewClient = MyWebViewClient()
        mySwipeRefreshLayout?.setOnRefreshListener {
            if (myWebView != null) {
                try {
                    // The current URL is loaded again with the header map so the extra headers go
                    // with the request, but only to the host of the start URL. The map is captured
                    // when the activity is created, so a refresh sends the token read then.
                    // reload() is used only if this throws.
                    val currentUrl = myWebView!!.url

                    if (currentUrl != null) {
                        // For example, if the start URL's host is a.example and the page has moved
                        // to b.example, the hosts differ, so an empty map is sent and neither the
                        // token nor the version header leaves for b.example.
                        val headers = if (Uri.parse(currentUrl).host == Uri.parse(SlitteURLHelper.checkAndCorrectUrl(url ?: "")).host) additionalHeader else HashMap()
                        myWebView?.loadUrl(SlitteURLHelper.checkAndCorrectUrl(currentUrl), headers)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    // Fallback reload without the custom headers.
                    myWebView?.reload()
                }

            }
        }

        // Outside the chayns app, the toolbar only takes the ColorManager toolbar color. Inside
        // it, the toolbar gets a fixed light background, a title tinted with the default scheme
        // color, and a tinted back arrow.
        if(!SlitteApp.isChaynsApp) {
            if (supportActionBar != null) {
                val colorManager = ColorManager.getINSTANCE()
                supportActionBar!!.setBackgroundDrawable(
                    ColorDrawable(
                        colorManager.toolbar
                    )
                )
            }
        } else {
            if (supportActionBar != null) {
                val toolbarColor = Color.parseColor("#F9F9F9")
                supportActionBar!!.setBackgroundDrawable(ColorDrawable(toolbarColor))
                val title = supportActionBar!!.title
                // The title is wrapped in a span so its color can be set without a custom toolbar
                // view. The span covers the whole text.
                val spanTitle = SpannableString(title)
                if(SlitteApp.isChaynsApp){
                    val color: Int = SlitteApp.getDefaultColorSchemeColor()
                    spanTitle.setSpan(ForegroundColorSpan(color), 0, spanTitle.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                } else {
                    val colorManager = ColorManager.getINSTANCE()
                    val menuActiveIcon = colorManager.menuActiveIcon
                    spanTitle.setSpan(ForegroundColorSpan(menuActiveIcon), 0, spanTitle.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                }

                supportActionBar!!.title = spanTitle
            }

            // The back arrow drawable is tinted with SRC_ATOP, so its shape is kept and its pixels
            // take the given color.
            val upArrow =
                ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
            if (SlitteApp.isChaynsApp) {
                upArrow?.setColorFilter(
                    SlitteApp.getDefaultColorSchemeColor(),
                    PorterDuff.Mode.SRC_ATOP
                )
            } else {
                val colorManager = ColorManager.getINSTANCE()
                upArrow?.setColorFilter(
                    colorManager.menuActiveIcon,
                    PorterDuff.Mode.SRC_ATOP
                )
            }
            supportActionBar?.setHomeAsUpIndicator(upArrow)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)

        }

        if(SlitteApp.isChaynsApp) {
            val colorPrimary = Color.parseColor("#F9F9F9")
            SlitteApp.setStatusBarColor(this, colorPrimary)
        } else {
            val colorManager = ColorManager.getINSTANCE()
            SlitteApp.setStatusBarColor(this, colorManager.toolbar)
        }

        // The status bar is treated as dark if the system is in dark mode, or if the main activity
        // exists and its location color mode is DARK.
        var darkStatusBar = false
        if (SlitteApp.isDarkModeOn(this)) {
            darkStatusBar = true
        } else if (SlitteActivity.getInstance() != null) {
            if (SlitteActivity.getInstance()!!.locationColorMode == ColorManager.MODE.DARK) {
                darkStatusBar = true
            }
        }

        if(SlitteApp.isChaynsApp) {
            SlitteApp.setStatusBarTextColor(this, darkStatusBar)
        }

        // The first load happens only when a URL was passed. Otherwise the WebView stays empty.
        if (!TextUtils.isEmpty(url)) {
            url?.let { SlitteURLHelper.checkAndCorrectUrl(it) }?.let {
                myWebView?.loadUrl(it, additionalHeader)
            }
        }

        // Runs after the color chosen above and replaces it, so this is the status bar color that
        // stays.
        handleStatusBar(darkStatusBar)
        setNavigationBarColor(darkStatusBar)
    }

    /**
     * Inside the chayns app, the status bar takes the bottom-navigation background color for light
     * or dark mode. Otherwise it takes the ColorManager toolbar color. The text color follows the
     * same dark flag in both cases.
     */
    private fun handleStatusBar(isDarkMode: Boolean) {
        if (SlitteApp.isChaynsApp && !isDarkMode) {
            val lightbottomBarColor = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_light_mode)
            SlitteApp.setStatusBarColor(this, lightbottomBarColor)
        } else if (SlitteApp.isChaynsApp && isDarkMode) {
            val darkbottomBarColor = ContextCompat.getColor(this, R.color.custom_bootom_nav_bar_background_dark_mode)
            SlitteApp.setStatusBarColor(this, darkbottomBarColor)
        } else {
            val colorManager = ColorManager.getINSTANCE()
            SlitteApp.setStatusBarColor(this, colorManager.toolbar)
        }
        SlitteApp.setStatusBarTextColor(this, isDarkMode)
    }

    private fun setNavigationBarColor(darkNavigationBar: Boolean) {
        SlitteApp.setNavigationBarColor(this, darkNavigationBar)
    }

    private inner class MyWebViewClient : WebViewClient() {

        /**
         * Set on each URL override and cleared when a page starts.
         */
        var isRedirected: Boolean = false

        /**
         * Returning true cancels the WebView's own navigation. Phone links go to the dialer, and
         * if no dialer exists the error is only logged. Mail links become a plain-text send
         * intent.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            isRedirected = true

            if (url.startsWith("tel:")) {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                try {
                    view.context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
                return true
            } else if (url.startsWith("mailto:")) {
                val mailTo = MailTo.parse(url)

                val sendIntent = Intent(Intent.ACTION_SEND)
                sendIntent.type = "text/plain"
                // Recipient lists are split on commas, so "a@x,b@y" becomes two addresses. A
                // missing field becomes an empty array or an empty string.
                sendIntent.putExtra(Intent.EXTRA_EMAIL, (mailTo.to?.split(",")?.toTypedArray() ?: arrayOf()))
                sendIntent.putExtra(Intent.EXTRA_CC, (mailTo.cc?.split(",")?.toTypedArray() ?: arrayOf()))
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject ?: "")
                sendIntent.putExtra(Intent.EXTRA_TEXT, mailTo.body ?: "")

                // Unlike the dial branch, this start is not wrapped in a try, so a device with no
                // matching app throws here.
                view.context.startActivity(sendIntent)
                return true
            } else if (url.startsWith("chayns-60021-08989")) {
                // App scheme URLs are consumed without navigating
                return true
            }

            // http and https URLs load in the WebView. Any other scheme is swallowed, because true
            // means the WebView does not navigate.
            return !URLUtil.isNetworkUrl(url)
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            isRedirected = false
        }

        override fun onPageFinished(view: WebView, url: String) {
            CookieManager.getInstance().getCookie("https://chayns.net")
            if (!isRedirected) {
                isRedirected = true
            }
            // Ends the spinner started by pull-to-refresh. This runs for every finished page,
            // including the first load.
            mySwipeRefreshLayout!!.isRefreshing = false
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Any SSL error cancels that load, so pages with certificate problems are not shown.
            handler.cancel()
        }
    }

    override fun onResume() {
        super.onResume()

        // Registration is repeated on resume because onPause unregisters from both buses.
        EventBus.getInstance().register(this)
        EventBus.getNotificationInstance().register(this)
    }

    override fun onPause() {
        super.onPause()

        try {
            // Otto's unregister throws when this object is not registered; the catch keeps onPause
            // from crashing. onResume registers both buses again.
            EventBus.getInstance().unregister(this)
            EventBus.getNotificationInstance().unregister(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onDestroy() {

        if (myWebView != null) {

            // Loading a blank page and stopping it makes the current page stop its scripts and
            // media before the WebView is destroyed.
            myWebView!!.loadUrl("about:blank")

            myWebView!!.stopLoading()
            if (myWebView!!.handler != null) {
                myWebView!!.handler?.removeCallbacksAndMessages(null)
            }
            myWebView!!.removeAllViews()

            // The WebView is removed from its parent before destroy(), because WebView expects to
            // be detached from the view hierarchy when destroyed.
            mySwipeRefreshLayout?.removeView(myWebView)

            myWebView!!.webChromeClient = null

            myWebView!!.tag = null

            myWebView!!.clearHistory()

            myWebView!!.destroy()
            myWebView = null
        }

        super.onDestroy()
    }

    /**
     * Any menu item, including the home arrow, closes the activity without animation.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.v(TAG, "onOptionsItemSelected")

        finish()
        overridePendingTransition(R.anim.no_anim, R.anim.no_anim)

        return super.onOptionsItemSelected(item)
    }

    // Container background and overlay color
    private fun setContainerBackground() {
        val imageView = findViewById<ImageView>(R.id.ivContainerBg)
        val helperView = findViewById<View>(R.id.vContainerOverlay)

        // Inside the chayns app, only the overlay color is set, picked by the system dark mode.
        // The image view and root background are left untouched.
        if (SlitteApp.isChaynsApp) {
            if (SlitteApp.isDarkModeOn(this)) {
                helperView.setBackgroundColor(Color.parseColor("#1E1E1E"))
            } else {
                helperView.setBackgroundColor(Color.parseColor("#F9F9F9"))
            }

        } else {

            // Zero stands for "no color". A parsed fully transparent black therefore also counts
            // as unset and falls through to the image branch.
            var backgroundColor = 0
            var canvasOpacity = 0f

            val locationSettings = SettingsManager.getINSTANCE(this).locationSettings
            val locationTheme = SettingsManager.getINSTANCE(this).themeMode

            val background = locationSettings?.design?.backgroundColor
            if (background != null) {
                // A color that Color.parseColor cannot read, such as "#abc", counts as unset.
                try {
                    backgroundColor = Color.parseColor(background)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
            }

            // Unset or non-positive opacity leaves canvasOpacity at 0, which makes the overlay
            // fully transparent after getColorWithAlpha.
            val opacity = locationSettings?.design?.canvasOpacity ?: 0f
            if (opacity > 0f) {
                canvasOpacity = opacity
            }

            // A usable location color wins over the background image. The image is cleared so the
            // root color shows through.
            if (backgroundColor != 0) {
                runOnUiThread {
                    imageView?.setImageDrawable(null)
                    rlRoot?.setBackgroundColor(backgroundColor)
                }
            } else {
                // The background image is read only from a file saved by FileManager. If the file
                // is missing, no background is set.
                val imageName = FileManager.getImagePath(SlitteApp.appContext, FileManager.eImageTypes.BackgroundImage, "app_background.png")
                val bgFile = File(imageName)
                if (bgFile.exists()) {
                    val options = BitmapFactory.Options()
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeFile(bgFile.path, options)

                    val imageHeight = options.outHeight
                    val imageWidth = options.outWidth

                    // The requested size is the image's own size, so calculateInSampleSize returns
                    // 1 and the file is decoded at full resolution.
                    val scaledBackgroundBitmap = decodeSampledBitmap(bgFile.absolutePath, imageWidth, imageHeight)

                    runOnUiThread {
                        val bitmapDrawable = BitmapDrawable(resources, scaledBackgroundBitmap)
                        imageView?.setImageDrawable(bitmapDrawable)
                    }
                }
            }

            // Dark locations tint the overlay with the toolbar color, light ones with a fixed
            // light gray, and canvasOpacity then scales its alpha.
            var overlayColor = if (locationTheme == ColorManager.MODE.DARK) {
                ColorManager.getINSTANCE().toolbar
            } else {
                Color.parseColor("#FFF9F9F9")
            }
            if (canvasOpacity < 0) {
                canvasOpacity = 1f
            }
            overlayColor = getColorWithAlpha(overlayColor, canvasOpacity)
            runOnUiThread { helperView.setBackgroundColor(overlayColor) }
        }
    }

    /**
     * Decodes twice: once for bounds only, to choose a sample size, then again for the real pixels
     * at that size. The result can be null if the file cannot be decoded.
     */
    private fun decodeSampledBitmap(fileName: String?, reqWidth: Int, reqHeight: Int): Bitmap {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(fileName, options)

        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        options.inJustDecodeBounds = false

        return BitmapFactory.decodeFile(fileName, options)
    }

    /**
     * Doubles the sample size while both halved sides stay larger than the request. For example, a
     * 3000x4000 image with a 1000x1000 request has halves 1500 and 2000. 1500/1 and 2000/1 both
     * exceed 1000, so the size becomes 2. Then 1500/2 is 750, which is not above 1000, so 2 is
     * returned. The result is always a power of two, and 1 when neither side exceeds the request.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1

        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2

            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Scales the existing alpha instead of replacing it. For example, alpha 255 with ratio 0.5
     * gives 127.5, which roundToInt makes 128, while the RGB channels stay as they are.
     */
    private fun getColorWithAlpha(color: Int, ratio: Float): Int {
        val alpha = (Color.alpha(color) * ratio).roundToInt()
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)

        return Color.argb(alpha, r, g, b)
    }

    //region OTTO EVENT HANDLER

    @Subscribe
    fun onKeyboardShown(event: OnShowKeyboardEvent?) {

        // A null event is ignored so a bad post cannot change the layout.
        if (event == null) {
            return
        }

        // The cast assumes mainLayout sits inside a FrameLayout. Any other parent type throws
        // here.
        val params = mainLayout!!.layoutParams as FrameLayout.LayoutParams
        if (event.isShowing) {
            // The margin is dropped to zero while the keyboard is up, presumably so the layout can
            // use the space above it. The saved value is valid only if each show is followed by a
            // hide before the next show.
            currentBottomMargin = params.bottomMargin
            params.bottomMargin = 0
            mainLayout!!.layoutParams = params
        } else {
            params.bottomMargin = currentBottomMargin
            mainLayout!!.layoutParams = params
            currentBottomMargin = 0
        }
    }

    //endregion

    companion object {

        // Activity
        val TAG: String = SimpleWebActivity::class.java.name

        // Intent Extras
        const val INTENT_NOPUSHNOTIFICATION = "INTENT_NOPUSHNOTIFICATION"
        /**
         * Only INTENT_EXTRA_TITLE and INTENT_EXTRA_URL_EXTERN among these keys are read in this
         * activity.
         */
        const val INTENT_LOGIN = "INTENT_LOGIN"
        const val INTENT_SITEID = "INTENT_SITEID"
        const val INTENT_EXTRA_TITLE = "INTENT_EXTRA_TITLE"
        const val INTENT_EXTRA_URL_EXTERN = "INTENT_EXTRA_URL_EXTERN"
        const val INTENT_COLOR_MODE = "INTENT_COLOR_MODE"
        const val INTENT_MAIN_COLOR = "INTENT_MAIN_COLOR"
    }
}
