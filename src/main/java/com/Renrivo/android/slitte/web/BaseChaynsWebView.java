/*
 * Extends WebView with two public fields and two hooks; the base hooks only write a verbose log
 * line naming the runtime class, so on a subclass that does not override them the call shows up in
 * the log and has no other effect.
 */
package com.Renrivo.android.slitte.web;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.tobit.javaLogger.Log;

import java.util.Map;

/**
 * Common base of the app's web views: the hot-cards flag set by the page, the web view client that
 * drives placeholder and error page, and the action callbacks a subclass may keep.
 */
public class BaseChaynsWebView extends WebView {

    private static final String TAG = BaseChaynsWebView.class.getSimpleName();

    /**
     * Public with no accessor here, so it is read and written directly.
     */
    public boolean showHotCards;
    /**
     * Null until setChaynsWebViewClient is called.
     */
    public ChaynsWebViewClient chaynsWebViewClient;

    /**
     * The four constructors mirror WebView's, so the view can be built in code or inflated from a
     * layout with style attributes.
     */
    public BaseChaynsWebView(Context context) {
        super(context);
    }

    public BaseChaynsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseChaynsWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseChaynsWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Only stores the reference; it does not call setWebViewClient, so installing the client on
     * the WebView is a separate step.
     */
    public void setChaynsWebViewClient(ChaynsWebViewClient chaynsWebViewClient) {
        this.chaynsWebViewClient = chaynsWebViewClient;
    }

    public ChaynsWebViewClient getChaynsWebViewClient() {
        return chaynsWebViewClient;
    }

    /**
     * Views that handle tapp actions override this; here the callback is not kept.
     */
    public void setTappActionCallback(Callback<Map<String, Object>> callback) {
        Log.v(TAG, "Tapp action callback not supported by " + getClass().getSimpleName());
    }

    /**
     * Views that handle action callbacks override this; here the callback is not kept.
     */
    public void setActionCallback(Callback<Map<String, Object>> callback, SetActionCallbackCall.ActionTypes actionType) {
        Log.v(TAG, "Action callback " + actionType + " not supported by " + getClass().getSimpleName());
    }
}
