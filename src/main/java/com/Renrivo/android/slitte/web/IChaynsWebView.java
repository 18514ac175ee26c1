/*
 * Declares what the page-call handlers may use on a tapp web view beyond ICallsWebview: a callback
 * per ChaynsWebViewCallback key, per-view settings for picture choosing, file upload, Facebook
 * login, NFC and geolocation, error listeners keyed by address, and the view's
 * ChaynsWebViewClient.
 */
package com.Renrivo.android.slitte.web;

import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall;
import com.Renrivo.android.chayns.calls.data.ICallsWebview;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.facebook.CallbackManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A tapp web view as the page-to-app calls see it: callbacks registered by the page, tapp state
 * and the floating action button.
 */
public interface IChaynsWebView extends ICallsWebview {

    /**
     * IValueCallback is used raw here, so a stored callback accepts a value of any type;
     * WebDialogWrapper passes an Any?.
     */
    void setCallback(ChaynsWebViewCallback key, IValueCallback value);

    boolean hasCallback(ChaynsWebViewCallback key);

    void removeCallback(ChaynsWebViewCallback key);

    IValueCallback getCallback(ChaynsWebViewCallback key);

    void removeCallbacks();

    Tab getTab();

    void setIsChoosePicture(boolean isChoosePicture);

    boolean isChoosePicture();

    void setIsChaynsWebsite(boolean isChaynsWebsite);

    boolean isChaynsWebsite();

    void setFileUploadServerUrl(String fileURL);

    String getFileUploadServerUrl();

    CallbackManager getFacebookCallbackManager();

    BaseFragmentActivity.IActivityResult getActivityResult();

    void setTobitLoginExtraParams(String query);

    void setFBPermissions(ArrayList<String> permissions);

    ArrayList<String> getFBPermissions();

    void setNFCSilentDisconnectCallback(String silentDisconnectCallback);

    String getNFCSilentDisconnectCallback();

    void setNFCRecognitionInterval(int recognitionInterval);

    int getNFCRecognitionInterval();

    void setNFCRecognitionVibrate(boolean vibrate);

    boolean getNFCRecognitionVibrate();

    /**
     * getErrorListener returns the listeners as a HashMap from address to callback, so one address
     * holds at most one listener.
     */
    void addErrorListener(String address, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse> callback);

    HashMap<String, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>> getErrorListener();

    /**
     * All ten arguments are positional; text, icon, color, iconColor and count are all Strings, so
     * swapped arguments still compile.
     */
    void showFabButton(String text, int textsize, String icon, String color, String iconColor, UpdateFloatingActionButtonCall.Progress progress,
                       UpdateFloatingActionButtonCall.FAB_POSITION position, int animationTimeout, ICallback callback, String count);

    void recalculateFABMargin();

    void hideFabButton();

    void startLiveGeoLocation();

    void stopLiveGeoLocation();

    boolean isGPSScanning();

    void setShowHotCards(boolean showHotCards);

    boolean getShowHotCards();

    void enabledFTLGame(boolean enabled);

    boolean isFTLRegistered();

    /**
     * Lower-case name, separate from BaseChaynsWebView.getChaynsWebViewClient; a view that extends
     * that base and implements this interface provides both.
     */
    ChaynsWebViewClient webviewClient();

    /**
     * Gives the vertical lift of the floating action button in px.
     */
    interface CallBridge {
        int getFABMargin();
    }

    /**
     * Has no methods; implementing it only marks a type.
     */
    interface AdContainerListener {
    }
}
