/*
 * Tracks one tapp load through WebViewClient callbacks and a main-looper Handler: onPageStarted
 * clears the error flags, shows the placeholder and arms the long-load timer; setDomReady, called
 * from outside, stops the timer and hides the placeholder; a load error, a 5xx page or the timer
 * ends in showErrorPage. The flags errorWhileLoading and serverError choose the error text and
 * decide whether the DOM-ready signal may fade the error page out. View changes go through
 * activity.runOnUiThread, and the one error view is created on first use and reused.
 */
package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.util.TextStrings;
import com.tobit.javaLogger.Log;
import com.tobit.loggerInterface.LogData;

/**
 * Drives what is shown around a tapp while it loads: the placeholder until the DOM is ready, a
 * "taking longer" hint after a long load and the error page after a failed load. The error page is
 * built in code and added to the web view's parent.
 */
public class ChaynsWebViewClient extends WebViewClient {

    private static final String TAG = ChaynsWebViewClient.class.getSimpleName();
    /**
     * 15000 ms: with no DOM-ready signal or error within 15 s of onPageStarted, onLongLoad shows
     * the error page with the taking-longer text.
     */
    private static final long LONG_LOAD_TIMEOUT_MS = 15000;
    private static final long FADE_DURATION_MS = 300;

    private final Activity activity;
    private final ChaynsWebView webView;
    private final View rlTappPlaceholderContainer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One fixed Runnable, so removeCallbacks can find and cancel the posted timeout; a new lambda
     * each time would not match it.
     */
    private final Runnable longLoadTimeout = this::onLongLoad;

    private boolean serverError;
    /**
     * Set by a load error or showLoadedError and cleared in onPageStarted; while set, setDomReady
     * keeps the error page up and onPageFinished does not mark the tab loaded.
     */
    private boolean errorWhileLoading;
    /**
     * Stops showErrorPage only; flags, timer and placeholder still change as usual.
     */
    private boolean disableErrorPage;
    private boolean disableLongLoadTimeout;

    private View rlServerErrorContainer;
    private TextView tvErrorText;
    private Button btnReload;

    public ChaynsWebViewClient(Activity activity, ChaynsWebView webView, View rlTappPlaceholderContainer) {
        this.activity = activity;
        this.webView = webView;
        this.rlTappPlaceholderContainer = rlTappPlaceholderContainer;
    }

    public boolean getServerError() {
        return serverError;
    }

    public void setServerError(boolean serverError) {
        this.serverError = serverError;
    }

    public boolean getErrorWhileLoading() {
        return errorWhileLoading;
    }

    public View getRlServerErrorContainer() {
        return rlServerErrorContainer;
    }

    public void setDisableErrorPage(boolean disableErrorPage) {
        this.disableErrorPage = disableErrorPage;
    }

    public void setDisableLongLoadTimeout(boolean disableLongLoadTimeout) {
        this.disableLongLoadTimeout = disableLongLoadTimeout;
        if (disableLongLoadTimeout) {
            handler.removeCallbacks(longLoadTimeout);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // Clearing here lets the new page's setDomReady fade out an error page left over from the
        // previous load.
        errorWhileLoading = false;
        serverError = false;
        webView.setWebViewLoading(true);
        setPlaceholderVisible(true);
        // Removing first keeps at most one timeout pending when loads start back to back.
        handler.removeCallbacks(longLoadTimeout);
        if (!disableLongLoadTimeout) {
            handler.postDelayed(longLoadTimeout, LONG_LOAD_TIMEOUT_MS);
        }
    }

    /**
     * Only main-frame requests reach executeTappActionCallBack; true stops the WebView from
     * loading that URL, false lets it load.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // a "tappAction" URL goes to the page's tapp action callback instead of being loaded
        return request.isForMainFrame() && webView.executeTappActionCallBack(request.getUrl());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        webView.setWebViewLoading(false);
        // Clearing once the new page has finished leaves no way back to earlier pages; the flag is
        // reset so later loads keep their history.
        if (webView.isClearHistory()) {
            webView.clearHistory();
            webView.setClearHistory(false);
        }
        Object tag = webView.getTag();
        if (tag instanceof Tab && !errorWhileLoading) {
            ((Tab) tag).setUrlLoaded(true);
            if (SlitteApp.Companion.isChaynsApp()) {
                // the load checker reloads a tapp whose page came up empty
                webView.checkChaynsLoaded(((Tab) tag).getTappID());
            }
        }
        webView.callWebviewLoadedCallback(!errorWhileLoading);
    }

    /**
     * Also reached through the newer overload, which forwards main-frame errors here.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.w(TAG, "Error while loading", new LogData().add("errorCode", errorCode).add("description", description).add("failingUrl", failingUrl));
        // The flag is set before showError, so getErrorText, run later on the UI thread, picks the
        // site-not-loaded text.
        errorWhileLoading = true;
        showError(webView);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Only a 5xx answer for the main document counts: 503 for the page shows the server error
        // text, while 503 for a script or 404 for the page changes nothing.
        if (!request.isForMainFrame() || errorResponse.getStatusCode() < 500) {
            return;
        }
        Log.w(TAG, "Server error while loading", new LogData().add("statusCode", errorResponse.getStatusCode()).add("url", request.getUrl().toString()));
        serverError = true;
        errorWhileLoading = true;
        showError(webView);
    }

    public void setDomReady() {
        handler.removeCallbacks(longLoadTimeout);
        setPlaceholderVisible(false);
        // A long-load hint leaves both flags false, so it fades out here when the tapp arrives
        // late; an error page from this load stays.
        if (!errorWhileLoading && !serverError) {
            animateErrorContentOut();
        }
    }

    /**
     * Shows the error page for a tapp that never finished loading (reported by the load checker).
     */
    public void showLoadedError(ChaynsWebView chaynsWebView) {
        errorWhileLoading = true;
        showError(chaynsWebView);
    }

    public void updateLanguage() {
        activity.runOnUiThread(() -> {
            if (tvErrorText != null) {
                tvErrorText.setText(getErrorText());
            }
            if (btnReload != null) {
                btnReload.setText(TextStrings.General.INSTANCE.getReload());
            }
        });
    }

    public void animateErrorContentOut() {
        activity.runOnUiThread(() -> {
            View container = rlServerErrorContainer;
            if (container == null || container.getVisibility() != View.VISIBLE) {
                return;
            }
            container.animate().alpha(0f).setDuration(FADE_DURATION_MS).withEndAction(() -> container.setVisibility(View.GONE)).start();
        });
    }

    public void animateWebViewIn(ChaynsWebView chaynsWebView) {
        activity.runOnUiThread(() -> {
            // A hidden web view is made transparent first so it fades in from 0; a visible one
            // fades from its current alpha.
            if (chaynsWebView.getVisibility() != View.VISIBLE) {
                chaynsWebView.setAlpha(0f);
                chaynsWebView.setVisibility(View.VISIBLE);
            }
            chaynsWebView.animate().alpha(1f).setDuration(FADE_DURATION_MS).start();
        });
    }

    private void onLongLoad() {
        Log.w(TAG, "Tapp is taking longer than expected", new LogData().add("url", webView.getUrl()));
        showErrorPage(webView);
    }

    private void showError(ChaynsWebView target) {
        // Cancelling the timer keeps it from firing again for this load after the error page is
        // up.
        handler.removeCallbacks(longLoadTimeout);
        setPlaceholderVisible(false);
        showErrorPage(target);
    }

    private void setPlaceholderVisible(boolean visible) {
        if (rlTappPlaceholderContainer != null) {
            activity.runOnUiThread(() -> rlTappPlaceholderContainer.setVisibility(visible ? View.VISIBLE : View.GONE));
        }
    }

    private String getErrorText() {
        // A server error also sets errorWhileLoading, so it is tested first: a 502 sets both flags
        // and gets the server error text.
        if (serverError) {
            return TextStrings.ChaynsWebView.INSTANCE.getServerErrorGeneral();
        }
        if (errorWhileLoading) {
            return TextStrings.ChaynsWebView.INSTANCE.getSiteNotLoaded();
        }
        return TextStrings.General.INSTANCE.getTakingLongerThanExpected();
    }

    private void showErrorPage(ChaynsWebView target) {
        // Read when the show is requested; a show already posted to the UI thread still runs if
        // the setting changes afterwards.
        if (disableErrorPage) {
            return;
        }
        activity.runOnUiThread(() -> {
            ViewParent parent = target.getParent();
            if (!(parent instanceof ViewGroup)) {
                Log.w(TAG, "Error page not shown: web view has no parent");
                return;
            }
            if (rlServerErrorContainer == null) {
                rlServerErrorContainer = createErrorView();
            }
            // The one error view may still sit under another parent, for example after
            // showLoadedError named another web view; it is detached first because a view can have
            // only one parent.
            if (rlServerErrorContainer.getParent() != parent) {
                if (rlServerErrorContainer.getParent() instanceof ViewGroup) {
                    ((ViewGroup) rlServerErrorContainer.getParent()).removeView(rlServerErrorContainer);
                }
                ((ViewGroup) parent).addView(rlServerErrorContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            tvErrorText.setText(getErrorText());
            btnReload.setText(TextStrings.General.INSTANCE.getReload());
            // Cancelling a running fade-out drops its end action, so the view is not set GONE
            // right after being shown again.
            rlServerErrorContainer.animate().cancel();
            rlServerErrorContainer.setAlpha(1f);
            rlServerErrorContainer.setVisibility(View.VISIBLE);
            rlServerErrorContainer.bringToFront();
        });
    }

    private View createErrorView() {
        // 16 dp in pixels for this screen, e.g. 48 px at density 3.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER);
        container.setPadding(padding, padding, padding, padding);
        container.setBackgroundColor(ColorManager.getINSTANCE().getTappBackground());
        // the error page takes the touches meant for the web view below it
        container.setClickable(true);

        tvErrorText = new TextView(activity);
        tvErrorText.setGravity(Gravity.CENTER);
        tvErrorText.setTextColor(ColorManager.getINSTANCE().getBodyText());
        tvErrorText.setPadding(0, 0, 0, padding);
        container.addView(tvErrorText);

        btnReload = new Button(activity);
        btnReload.setOnClickListener(v -> reloadAfterError());
        container.addView(btnReload);
        return container;
    }

    private void reloadAfterError() {
        animateErrorContentOut();
        // A tapp view reloads with setForceReloadOnNextLoad set; any other view loads its current
        // URL again, and without a URL nothing reloads.
        if (webView.getTag() instanceof Tab) {
            webView.setForceReloadOnNextLoad(true);
            webView.reload();
        } else if (webView.getUrl() != null) {
            webView.loadUrl(webView.getUrl());
        }
    }
}
