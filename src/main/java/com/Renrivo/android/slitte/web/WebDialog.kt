/*
 * Shows a web page as a dialog in a WebView placed over the activity's content view, and passes
 * its result back to native code. createWebDialog stores the callback and content and builds the
 * dialog URL with query parameters. It then either rebuilds the WebView or reuses the current one,
 * and in both cases starts a HEAD request handled by ETagCallback. When a page finishes loading
 * without error and a show is pending, showWebDialog sends the content to the page script and
 * attaches the container with a bottom margin. The stored callback gets a result at most once,
 * through dismissWebViewDialog or returnDefaultValue, and is then cleared; event bus handlers move
 * the container above the keyboard and dismiss it on back.
 */
package com.Renrivo.android.slitte.web

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.net.MailTo
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.slitte.BuildConfig
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.events.OnBackPressedEvent
import com.Renrivo.android.slitte.events.OnShowKeyboardEvent
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.squareup.otto.Subscribe
import com.tobit.android.tobittextlib.TobitTextLib
import com.tobit.javaLogger.Log
import com.tobit.loggerInterface.LogData
import com.tobit.loggerInterface.LogstashData

import java.util.HashMap

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * id is sent to the page as the dialogId query parameter. xmlLayout is inflated in setupWebView
 * and must contain a view with id rlContainer, or no container exists and showWebDialog returns
 * early.
 */
class WebDialog(val id: Int, val xmlLayout: Int) {

	private val TAG = WebDialog::class.java.name

	companion object {
		/**
		 * Set to true on the first successful showWebDialog; canLoadWebDialog reads it.
		 */
		const val PREFERENCE_WAS_WEBDIALOG_LOADED_ONCE = "PREFERENCE_WAS_WEBDIALOG_LOADED_ONCE"
		/**
		 * Name under which this object is exposed to page JavaScript, so the page can reach
		 * postMessage.
		 */
		private const val JS_INTERFACE = "chaynsMessage"
	
		/**
		 * Returns false when no app context exists. Otherwise it allows loading if the dialog was
		 * shown before or a network is available, so an offline first run gets false.
		 */
		fun canLoadWebDialog(): Boolean {
			val context = SlitteApp.appContext ?: return false
			val wasLoadedOnce = Preferences.getPreference(context, PREFERENCE_WAS_WEBDIALOG_LOADED_ONCE, false)
			return wasLoadedOnce || NetworkUtils.isNetworkAvailable()
		}
	}

	
	/**
	 * Activity of the previous createWebDialog; the next call compares against it to decide
	 * whether the window must be rebuilt.
	 */
	private var mActivity: Activity? = null

	private var vWebDialog: View? = null
	private var rootView: ViewGroup? = null
	private var rlContainer: RelativeLayout? = null
	var webViewDialog: ChaynsWebView? = null
		private set

	private var newActivity = false
	/**
	 * True for 200 ms after each createWebDialog. A dismissal inside that window raises
	 * closedTooSoonCounter, and two such dismissals force a rebuild.
	 */
	private var closedTooSoon = false
	private var dismissed = false
	private var resetted = false
	private var onDialogLoaded: (() -> Unit)? = null
	/**
	 * Uses the looper of the constructing thread, or the main looper if that thread has none, to
	 * run the 200 ms reset.
	 */
	private val checkClosedHandler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
	private var closedTooSoonCounter = 0
	
	private var webDialogServerUrl: String? = null
	private var loadChecker: LoadChecker? = null
	/**
	 * onPageFinished shows the dialog only while this is true; reloads for a token or URL change
	 * set it to false so they do not pop the dialog up.
	 */
	private var showOnFinishLoading = false
	private var isInitialized = false
	/**
	 * Stays false until setDOMReady is called; resetWebDialogs clears it. While false,
	 * createWebDialog rebuilds the WebView.
	 */
	private var isDOMReady = false
	private var isKeyboardOpen = false
	/**
	 * -1 means no margin is saved; onKeyboardShown stores the pre-keyboard margin here and
	 * restores it when the keyboard hides.
	 */
	private var currentBottomMargin = -1
	
	/**
	 * One-shot receiver of the dialog result; it is set to null after it has been called.
	 */
	private var webDialogCallback: Callback<JsonObject>? = null
	private var mPostMessageCallback: Callback<String>? = null
	var currentTappId = 0
	
	private var webDialogContent: Any? = null
	private var webDialogShown = false
	var qrCode: String? = null
	
	internal var eTag: String? = null
	
	init {
		EventBus.getInstance().register(this)
	}
	
	/**
	 * The whole body runs under a lock on this object, but the view work inside runOnUiThread may
	 * run after the lock is released.
	 */
	fun createWebDialog(
		activity: Activity,
		callback: Callback<JsonObject>,
		showTappBar: Boolean,
		blur: Boolean,
		fixOrientation: Boolean,
		dialogServerUrl: String?,
		dialogContent: Any?,
		postMessageCallback: Callback<String>?,
		qrCode: String?,
		onDialogLoaded: (() -> Unit)? = null
	) = synchronized(this) {
		Log.v(TAG, "createWebDialog ${Gson().toJson(dialogContent)}")
		this.resetted = false
		this.dismissed = false
		// Runs before the flags change; it does nothing until setupWebView has run and a URL is
		// stored.
		this.checkReloadOnRenewToken()
		this.closedTooSoon = true
		this.qrCode = qrCode
		this.onDialogLoaded = onDialogLoaded
		// If dismissWebViewDialog runs before this fires, it removes this reset, so the counter
		// keeps its value across fast reopen and close cycles.
		checkClosedHandler.postDelayed({
			closedTooSoon = false
			closedTooSoonCounter = 0
		}, 200L)
		val packageManager: PackageManager = activity.packageManager
		try {
			val activityInfo: ActivityInfo = packageManager.getActivityInfo(activity.componentName, 0)
			// On the first call mActivity is null, so the name is compared with null and
			// newActivity becomes true. A NameNotFoundException leaves the previous value.
			this.newActivity = activityInfo.name != this.mActivity?.componentName?.let { packageManager.getActivityInfo(it, 0).name }
		} catch (e: PackageManager.NameNotFoundException) {
			e.printStackTrace()
		}
		this.currentTappId = TabManager.INSTANCE.currentTappId
		this.mActivity = activity
		
		// Resolves any callback still pending from an earlier dialog with buttonType -1 before the
		// new callback replaces it.
		returnDefaultValue()
		this.mActivity?.runOnUiThread {
			webDialogCallback = callback
			webDialogContent = dialogContent
			mPostMessageCallback = postMessageCallback
			webDialogShown = false
			// Returns false only when mActivity is null. mActivity was just assigned, so normally
			// a show is flagged for the next finished page load.
			val showWebDialogImmediate = setWebViewDialogServerUrl(dialogServerUrl)
			if (showWebDialogImmediate) {
				showOnFinishLoading = true
			}
			// A rebuild is needed when there is no container, the activity changed, the dialog was
			// closed too soon twice (for example counter 2), or the page has not reported DOM
			// ready.
			val startInitializeNewWindow = rlContainer == null || newActivity || closedTooSoonCounter >= 2 || !isDOMReady
			if (!startInitializeNewWindow) {
				if (showWebDialogImmediate) {
					// The existing WebView is reused; only the HEAD check runs, with isSetup
					// false.
					checkETagHeader(false)
				}
			} else {
				// resetWebDialogs sets dismissed and resetted to true, so they are cleared again
				// right after it for the dialog being opened.
				closedTooSoonCounter = 0
				resetWebDialogs()
				dismissed = false
				resetted = false
				checkETagHeader(true)
			}
			if (fixOrientation) {
				// SCREEN_ORIENTATION_LOCKED keeps the current orientation while the dialog is in
				// use; nothing shown here releases it.
				mActivity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
			}
			rootView?.fitsSystemWindows = false
		}
	}
	
	fun isWebDialogShown() = webDialogShown
	
	fun setDOMReady() {
		this.isDOMReady = true
	}
	
	/**
	 * Reloads only when the WebView reports an access token change. showOnFinishLoading is cleared
	 * first so the reload does not show the dialog by itself.
	 */
	fun checkReloadOnRenewToken() {
		if (!this.isInitialized) return
		if (TextUtils.isEmpty(this.webDialogServerUrl)) return
		this.showOnFinishLoading = false
		
		var reloadToken = false
		val wv = webViewDialog
		if (wv != null) {
			val chaynsWebView = wv.chaynsWebView
			if (chaynsWebView != null) {
				reloadToken = chaynsWebView.checkAccessTokenChange()
			}
		}
		
		if (reloadToken) {
			Log.i(TAG, "Reload WebDialog after token expired.", LogstashData().setPersonId(LoginManager.getInstance().currentPersonId ?: "null"))
			this.reloadToken()
		}
	}
	
	/**
	 * The reload is posted to the main looper with freshly built headers, so it carries the
	 * current token.
	 */
	fun reloadToken() {
		this.showOnFinishLoading = false
		webDialogServerUrl?.let { url ->
			Handler(Looper.getMainLooper()).post {
				webViewDialog?.loadUrl(url, getWebViewHeaders())
			}
		}
	}
	
	fun isDismissedOrResetted() = dismissed || resetted
	
	/**
	 * Hides the WebView and rebuilds the URL from the default resource, without a custom URL.
	 */
	fun setWebViewDialogServerUrl() {
		setVisibility(View.GONE)
		setWebViewDialogServerUrl(null)
	}
	
	
	/**
	 * The first call stores the URL and flags a show. A later call with a different URL loads it
	 * into the existing WebView without showing it, and refreshes LoadChecker's URL and headers.
	 * The same URL, or a missing WebView, leaves the stored URL unchanged.
	 */
	private fun setWebViewDialogServerUrl(dialogServerUrl: String?): Boolean {
		if (mActivity == null) {
			return false
		}
		
		val url = getUrl(dialogServerUrl)
		if (TextUtils.isEmpty(webDialogServerUrl)) {
			webDialogServerUrl = url
			showOnFinishLoading = true
		} else if (url != webDialogServerUrl) {
			val wv = webViewDialog
			if (wv != null) {
				showOnFinishLoading = false
				webDialogServerUrl = url
				loadChecker?.url = url
				loadChecker?.headers = getWebViewHeaders()
				url?.let { u ->
					Handler(Looper.getMainLooper()).post {
						webViewDialog?.loadUrl(u, getWebViewHeaders())
					}
				}
			}
		}
		return true
	}
	
	
	/**
	 * Sends {"buttonType":-1.0} to a pending callback and clears it, so the next result can't
	 * reach the old caller. It does nothing if no callback is pending.
	 */
	fun returnDefaultValue() {
		if (webDialogCallback != null) {
			var jsonObject: JsonObject? = null
			try {
				val returnJson = JSONObject("{\"buttonType\":-1.0}")
				// Parse String to JsonObject
				jsonObject = JsonParser().parse(returnJson.toString()).asJsonObject
			} catch (e: Exception) {
				e.printStackTrace()
			}
			
			if (jsonObject != null) {
				webDialogCallback?.callback(jsonObject)
			}
			webDialogCallback = null
		}
	}
	
	/**
	 * Order matters: both JavaScript interfaces and JavaScript support are set before loadUrl, so
	 * the first page can call them. isInitialized becomes true even if an exception stopped setup
	 * partway.
	 */
	internal fun setupWebView() {
		Log.v(TAG, "setupWebView")
		try {
			rootView = mActivity?.findViewById<ViewGroup?>(android.R.id.content)
			
			vWebDialog = mActivity?.layoutInflater?.inflate(xmlLayout, null)
			rlContainer = vWebDialog?.findViewById(R.id.rlContainer)
			// Throws if mActivity is null; the catch below logs it and the remaining steps are
			// skipped.
			webViewDialog = ChaynsWebView(mActivity!!, true)
			setVisibility(View.INVISIBLE)
			webViewDialog?.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
			rlContainer?.addView(webViewDialog)
			webViewDialog?.setWebViewClient(DialogWebViewClient())
			webViewDialog?.setBackgroundColor(Color.TRANSPARENT)
			webViewDialog?.addJavascriptInterface(this, JS_INTERFACE)
			// LoadChecker gets a snapshot of the URL and headers; setWebViewDialogServerUrl
			// updates that snapshot when the URL changes.
			loadChecker = LoadChecker(mActivity, webViewDialog!!, webDialogServerUrl, getWebViewHeaders())
			webViewDialog?.addJavascriptInterface(loadChecker!!, "LoadChecker")
			
			webViewDialog?.settings?.javaScriptEnabled = true
			webDialogServerUrl?.let { url ->
				webViewDialog?.loadUrl(url, getWebViewHeaders())
			}
			webViewDialog?.setWebChromeClient(object : WebChromeClient() {
				
				override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
					SlitteActivity.getInstance()?.handleWebViewOnShowFileChooser(filePathCallback, fileChooserParams)
					return true
				}
				
				override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
					Log.v(TAG, "WV Console", LogData().add("console_message", consoleMessage.message()))
					return super.onConsoleMessage(consoleMessage)
				}
				
			})
		} catch (e: Exception) {
			e.printStackTrace()
		}
		
		isInitialized = true
	}
	
	/**
	 * A Bearer Authorization header is added only while a token exists; the version code header is
	 * always added.
	 */
	private fun getWebViewHeaders(): MutableMap<String, String> {
		val map = HashMap<String, String>()
		val token = LoginManager.getInstance().currentToken
		if (token != null) {
			map["Authorization"] = "Bearer $token"
		}
		map["X-mychanys"] = BuildConfig.VERSION_CODE.toString()
		return map
	}
	
	
	/**
	 * Runs on the UI thread and does nothing without a WebView. webDialogShown becomes true only
	 * for VISIBLE; both INVISIBLE and GONE count as not shown.
	 */
	fun setVisibility(visibility: Int) {
		mActivity?.runOnUiThread {
			webViewDialog?.let {
				Log.v(TAG, "webDialog (id: $id, setVisibillity: $visibility)")
				webDialogShown = visibility == View.VISIBLE
				it.visibility = visibility
			}
		}
	}
	
	/**
	 * Returns null without an activity. A custom URL that isn't empty replaces the resource URL,
	 * and one trailing slash is removed before the query string is appended.
	 */
	private fun getUrl(customUrl: String?): String? {
		val context: Context = mActivity ?: return null
		var url = mActivity?.resources?.getString(R.string.webdialog_url_live)
		if (customUrl != null && !TextUtils.isEmpty(customUrl)) {
			url = customUrl
		}
		if (url != null && url.endsWith("/")) {
			url = url.substring(0, url.length - 1)
		}
		val settingsManager = SettingsManager.getINSTANCE(context)
		val colorMode = settingsManager.themeMode.ordinal.toString()
		val siteId = SlitteApp.siteID
		var locationColorMode = "0"
		if (SlitteApp.isChaynsApp) {
			if (SlitteActivity.getInstance() != null) {
				locationColorMode = SlitteActivity.getInstance()?.locationColorMode?.ordinal.toString()
			}
		}
		// When isChaynsApp is set the location color mode ordinal is sent; otherwise the theme
		// mode ordinal is sent. Without a SlitteActivity instance the location mode stays "0".
		val scheme = if (SlitteApp.isChaynsApp) locationColorMode else colorMode
		return url +
			"?colormode=" +
			scheme +
			"&color=" +
			String.format("%06X", 0xFFFFFF and SlitteApp.getDefaultColorSchemeColor()) +
			"&colorscheme=" +
			SlitteApp.getColorSchemeID(SlitteApp.getDefaultColorSchemeColor()) +
			"&os=Android&displaysize=" +
			StaticMethods.getDisplaySize(context) +
			"&lang=" + TobitTextLib.getAppLang() +
			"&fontid=" + settingsManager.font +
			"&siteId=" + siteId +
			"&AppVersion=" + BuildConfig.VERSION_CODE +
			"&dialogId=" + this.id
	}
	
	/**
	 * Returns without a container or content. A JSONObject is copied through its string form and
	 * anything else is serialized with Gson; a conversion failure also returns early.
	 */
	internal fun showWebDialog() {
		if (this.rlContainer == null || this.webDialogContent == null) {
			return
		}
		
		Log.v(TAG, "showWebDialog")
		var json: JSONObject? = null
		try {
			if (webDialogContent is JSONObject) {
				json = JSONObject(webDialogContent.toString())
			} else {
				json = JSONObject(Gson().toJson(webDialogContent))
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}

		if (json == null) {
			return
		}

		// The content object is embedded as a JavaScript literal and passed to
		// window.dialog.receiveAppCall.
		val script = "window.dialog.receiveAppCall($json);"

		Handler(Looper.getMainLooper()).post {
			try {
				webViewDialog?.evaluateJavascript(script, null)
				val resources = mActivity?.resources
				
				val flFlexHorizontal = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
				var bottomMargin = 0
				// With density 2.0 the margin is 111 px, or 77 px while the smart client is
				// visible. It is 0 for an activity that is not a SlitteActivity.
				if (mActivity is SlitteActivity) {
					// Reserve 55.5dp at the bottom, 70% of it while the smart client is visible
					bottomMargin = if ((mActivity as SlitteActivity).isSmartClientVisible)
						(Resources.getSystem().displayMetrics.density * 55.5 * 0.7).toInt()
					else
						(Resources.getSystem().displayMetrics.density * 55.5).toInt()
				}
				
				// With FLAG_LAYOUT_NO_LIMITS the window extends under the navigation bar, so the
				// system's navigation_bar_height is added to the margin.
				if ((mActivity?.window?.attributes?.flags ?: 0) and WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS != 0) {
					val resourceId = resources?.getIdentifier("navigation_bar_height", "dimen", "android") ?: 0
					if (resourceId > 0) {
						bottomMargin += resources!!.getDimensionPixelSize(resourceId)
					}
				}
				flFlexHorizontal.bottomMargin = bottomMargin
				
				// The first show attaches the container to the content view; later shows only
				// update the bottom margin of its existing layout params.
				if (rlContainer?.parent == null) {
					rootView?.addView(rlContainer, flFlexHorizontal)
				} else {
					if (rlContainer?.layoutParams is FrameLayout.LayoutParams) {
						val layoutParams = rlContainer?.layoutParams as FrameLayout.LayoutParams
						layoutParams.bottomMargin = bottomMargin
						rlContainer?.layoutParams = layoutParams
					} else if (rlContainer?.layoutParams is RelativeLayout.LayoutParams) {
						val layoutParams = rlContainer?.layoutParams as RelativeLayout.LayoutParams
						layoutParams.bottomMargin = bottomMargin
						rlContainer?.layoutParams = layoutParams
					} else {
						Log.w(TAG, "WebDialog LayoutParams weder Relative- noch FrameLayout")
					}
				}
				
				Preferences.setPreference(mActivity, PREFERENCE_WAS_WEBDIALOG_LOADED_ONCE, true)
				rlContainer?.visibility = View.VISIBLE
				
				setVisibility(View.VISIBLE)
				Log.v(TAG, "showWebDialog finished")
			} catch (e: Exception) {
				Log.e(TAG, e, "WebDialogContent Error", LogData().add("failingUrl", script))
			}
		}
	}
	
	/**
	 * Sends API call 113 to the page, then dismisses 300 ms later with no result, which takes the
	 * BACK_BUTTON callback path.
	 */
	fun dismissWithAnimation() {
		val wv = webViewDialog ?: return
		wv.evaluateJavascript("window.dialog.receiveApiCall(null, null, 113);", null)
		Handler(Looper.getMainLooper()).postDelayed({
			dismissWebViewDialog(null, false)
		}, 300)
	}
	
	/**
	 * A dismissal in the first 200 ms cancels the pending reset and raises the counter. A non-null
	 * result is converted to JsonObject and delivered once; without a result the stored callback
	 * stays pending, and only a registered BACK_BUTTON callback is called. keepOpened true leaves
	 * the WebView visible.
	 */
	fun dismissWebViewDialog(dialogResult: Any?, keepOpened: Boolean) {
		if (this.closedTooSoon) {
			checkClosedHandler.removeCallbacksAndMessages(null)
			this.closedTooSoonCounter++
			Log.w(TAG, "WebDialog closed too soon", LogData().add("closedTooSoonCounter", this.closedTooSoonCounter))
		}
		if (!keepOpened) {
			setVisibility(View.INVISIBLE)
		}
		
		if (this.webDialogCallback != null && dialogResult != null) {
			var jsonObject: JsonObject? = null
			try {
				val returnJson = JSONObject(Gson().toJson(dialogResult))
				jsonObject = JsonParser().parse(returnJson.toString()).asJsonObject
			} catch (e: Exception) {
				e.printStackTrace()
			}
			
			if (jsonObject != null) {
				this.webDialogCallback?.callback(jsonObject)
			}
			this.webDialogCallback = null
		} else {
			val wv = webViewDialog
			if (wv != null) {
				val chaynsWebView = wv.chaynsWebView
				if (chaynsWebView != null) {
					if (chaynsWebView.hasCallback(ChaynsWebViewCallback.BACK_BUTTON)) {
						chaynsWebView.getCallback(ChaynsWebViewCallback.BACK_BUTTON).callback(null)
					}
				}
			}
		}
		this.dismissed = true
		SlitteActivity.getInstance()?.setCurrentQrCode(null)
	}
	
	/**
	 * Toggles the container between VISIBLE and GONE on the UI thread. It looks the container up
	 * again if it is null and returns if the layout was never inflated.
	 */
	fun hideShowWebDialog(show: Boolean) {
		if (this.rlContainer == null) {
			this.rlContainer = vWebDialog?.findViewById(R.id.rlContainer) ?: return
		}
		mActivity?.runOnUiThread {
			rlContainer?.visibility = if (show) View.VISIBLE else View.GONE
		}
	}

	/**
	 * View teardown is queued on the UI thread, while the flags change at once. That is why
	 * createWebDialog clears dismissed and resetted again after calling this.
	 */
	fun resetWebDialogs() {
		Log.v(TAG, "resetWebDialogs")

		val activity = mActivity
		activity?.runOnUiThread {
			webViewDialog?.destroy()

			if (rlContainer != null) {
				rootView?.removeView(rlContainer)
			}
			rlContainer = null
		}
		isDOMReady = false
		webDialogShown = false
		resetted = true
		dismissed = true
	}
	
	
	/**
	 * Ignored for a null event, while the app is in the background, or without a container.
	 * Repeated show or hide events are skipped through isKeyboardOpen. Example: margin 111 becomes
	 * the keyboard value on show, returns to 111 on hide, and the saved value goes back to -1.
	 */
	@Subscribe
	fun onKeyboardShown(onShowKeyboardEvent: OnShowKeyboardEvent?) {
		if (onShowKeyboardEvent == null || !SlitteApp.isAppForeground) {
			return
		}
		if (rlContainer == null) return
		if (rlContainer!!.layoutParams is RelativeLayout.LayoutParams) {
			val layout = rlContainer!!.layoutParams as RelativeLayout.LayoutParams
			if (onShowKeyboardEvent.isShowing && !isKeyboardOpen) {
				isKeyboardOpen = true
				if (currentBottomMargin == -1) {
					currentBottomMargin = layout.bottomMargin
				}
				layout.bottomMargin = onShowKeyboardEvent.value
				rlContainer!!.layoutParams = layout
			} else if (!onShowKeyboardEvent.isShowing && isKeyboardOpen) {
				isKeyboardOpen = false
				layout.bottomMargin = currentBottomMargin
				rlContainer!!.layoutParams = layout
				currentBottomMargin = -1
			}
		} else if (rlContainer!!.layoutParams is FrameLayout.LayoutParams) {
			val layout = rlContainer?.layoutParams as FrameLayout.LayoutParams
			if (onShowKeyboardEvent.isShowing && !isKeyboardOpen) {
				isKeyboardOpen = true
				if (currentBottomMargin == -1) {
					currentBottomMargin = layout.bottomMargin
				}
				layout.bottomMargin = onShowKeyboardEvent.value
				rlContainer!!.layoutParams = layout
			} else if (!onShowKeyboardEvent.isShowing && isKeyboardOpen) {
				isKeyboardOpen = false
				layout.bottomMargin = currentBottomMargin
				rlContainer!!.layoutParams = layout
				currentBottomMargin = -1
			}
		}
	}
	
	/**
	 * Acts only while the container is visible. A registered DISABLE_BACK_NAVIGATION callback
	 * takes the press; otherwise the dialog is dismissed with no result.
	 */
	@Subscribe
	fun onBackPressed(onBackPressedEvent: OnBackPressedEvent?) {
		if (rlContainer != null) {
			if (rlContainer!!.visibility == View.VISIBLE) {
				val chaynsWebView = webViewDialog?.chaynsWebView
				if (chaynsWebView != null) {
					if (chaynsWebView.hasCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION)) {
						chaynsWebView.getCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION)?.callback(null)
						return
					}
				}
				dismissWebViewDialog(null, false)
			}
		}
	}
	
	/**
	 * Called from page JavaScript on a WebView background thread, not the UI thread; the message
	 * is passed on as is.
	 */
	@JavascriptInterface
    fun postMessage(message: String) {
		mPostMessageCallback?.callback(message)
    }
	
	/**
	 * A new client is built for each check, and the HEAD request runs asynchronously; ETagCallback
	 * gets isSetup and this dialog.
	 */
	private fun checkETagHeader(isSetup: Boolean) {
		val client = OkHttpClient()
		val dialogUrl = "https://resources.example/API/v3.1/dialog/js/dialog.js"
		val request: Request = Request.Builder().url(dialogUrl).method("HEAD", null).build()
		client.newCall(request).enqueue(ETagCallback(isSetup, this))
	}
	
	/**
	 * Asks the page for typeof chayns.env.isAndroid and sends the answer to LoadChecker.onLoaded.
	 */
	private fun checkJSDevice() {
		webViewDialog?.loadUrl("javascript:LoadChecker.onLoaded(typeof chayns.env.isAndroid)")
	}
	
	/**
	 * The URL and headers are captured when the web view is set up and again when the dialog's URL
	 * changes; a reload here uses those.
	 */
	class LoadChecker(var activity: Activity?, var dialogWebView: ChaynsWebView, var url: String?, var headers: MutableMap<String, String>) {
		
		/**
		 * A result containing "undefined" means the page script environment is missing, so the
		 * stored URL is reloaded on the UI thread; "boolean" leaves the page as it is.
		 */
		@JavascriptInterface
		fun onLoaded(result: String) {
			if (result.contains("undefined")) {
				url?.let { u ->
					activity?.runOnUiThread {
						dialogWebView.loadUrl(u, headers)
					}
				}
			}
		}
	}
	
	private inner class DialogWebViewClient : WebViewClient() {
		/**
		 * isRedirected and errorFound are reset for each page in onPageStarted; errorFound blocks
		 * the show in onPageFinished.
		 */
		var isRedirected = false
		var errorFound = false
		
		/**
		 * tel links open the dialer and mailto links become a send intent; both are kept out of
		 * the WebView. Only the stored dialog URL loads inside it, and every other URL opens in a
		 * custom tab.
		 */
		override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
			if (url.startsWith("tel:")) {
				val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
				try {
					view.context.startActivity(callIntent)
				} catch (e: ActivityNotFoundException) {
					e.printStackTrace()
				}
				return true
			} else if (url.startsWith("mailto:")) {
				val mailTo = MailTo.parse(url)
				val emailIntent = Intent(Intent.ACTION_SEND)
				emailIntent.type = "text/plain"
				// Recipients are split on commas, so "a,b" gives two addresses; a missing field
				// gives an empty array.
				emailIntent.putExtra(Intent.EXTRA_EMAIL, mailTo.to?.split(",")?.toTypedArray() ?: emptyArray())
				emailIntent.putExtra(Intent.EXTRA_CC, mailTo.cc?.split(",")?.toTypedArray() ?: emptyArray())
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.subject ?: "")
				emailIntent.putExtra(Intent.EXTRA_TEXT, mailTo.body ?: "")
				view.context.startActivity(emailIntent)
				return true
			} else if (url == webDialogServerUrl) {
				// web dialog is called
				isRedirected = true
				return false
			}
			SlitteApp.openCustomTabIntent(mActivity, false, url)
			return true
		}
		
		override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
			isRedirected = false
			errorFound = false
		}
		
		/**
		 * onDialogLoaded fires once, on the first finished page. The dialog is shown only if no
		 * error was reported and a show is pending, and the script check runs 2 seconds later.
		 */
		override fun onPageFinished(view: WebView, url: String) {
			onDialogLoaded?.invoke()
			onDialogLoaded = null
			Log.v(TAG, "onPageFinished", LogData().add("isRedirected", isRedirected).add("errorFound", errorFound).add("webDialogIsShown", webDialogShown))
			if (!isRedirected) {
				isRedirected = true
			}
			if (!errorFound && showOnFinishLoading) {
				showWebDialog()
			}
			Handler(Looper.getMainLooper()).postDelayed({
				checkJSDevice()
			}, 2000)
		}
		
		/**
		 * Timeout, connect and host lookup errors are logged as warnings and every other code as
		 * an error; in each case errorFound stops the dialog from being shown.
		 */
		override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
			errorFound = true
			when(errorCode) {
				WebViewClient.ERROR_TIMEOUT,
				WebViewClient.ERROR_CONNECT,
				WebViewClient.ERROR_HOST_LOOKUP -> Log.w(TAG, "BaseUrl Error", LogData().add("failingUrl", failingUrl).add("errorCode", errorCode).add("description", description))
				else -> Log.e(TAG, "BaseUrl Error", LogData().add("failingUrl", failingUrl).add("errorCode", errorCode).add("description", description))
			}
		}
		
		override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
			// Certificate errors are never bypassed
			handler.cancel()
		}
		
	}

}
