/*
 * Abstraction of the web view that call handlers and ChaynsCallInterface work through: page
 * loading and script evaluation, posting to the view's thread, bridge registration, view
 * properties, and device features whose results come back through Callback.
 */
package com.Renrivo.android.chayns.calls.data;

import android.app.Activity;
import android.webkit.ValueCallback;

import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;

import java.util.Map;

/**
 * The web view side the page-to-app calls act on.
 */
public interface ICallsWebview {

    Activity getActivity();

    Object getTag();

    void loadUrl(String url);

    /**
     * ChaynsCallInterface calls this only inside post, passing a null callback, so no script
     * result is read.
     */
    void evaluateJavascript(String script, ValueCallback<String> valueCallback);

    /**
     * Queues the runnable for the view's thread; ChaynsCallInterface relies on it to leave the
     * bridge thread before evaluating script.
     */
    boolean post(Runnable runnable);

    /**
     * Called once from each ChaynsCallInterface constructor.
     */
    void addJavascriptInterface(Object object, String name);

    void removeJavascriptInterface(String name);

    int getBackgroundColor();

    void setBackgroundColor(int color);

    int getOverScrollMode();

    void setOverScrollMode(int overScrollMode);

    void setKeepScreenOn(boolean enable);

    boolean isChaynsWeb();

    void setDOMReady();

    void injectChaynsCodeAPI();

    boolean checkAccessTokenChange();

    void tappVisibilityChanged(String... visibilities);

    void startBleBeaconSearch(boolean start, Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, Integer callbackIndex, String airdentifyKey);

    void getBleDevices(Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback, Integer callbackIndex);

    void initNewURLTabCaptionButton(String label, Callback<Void> callback);

    void setTappActionCallback(Callback<Map<String, Object>> callback);

    void setActionCallback(Callback<Map<String, Object>> callback, SetActionCallbackCall.ActionTypes actionType);
}
