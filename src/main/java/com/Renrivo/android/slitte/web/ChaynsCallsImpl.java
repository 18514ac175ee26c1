/*
 * Bridges one chayns web view to its hosting activity and tab. It implements IChaynsWebView by
 * keeping one JavaScript callback per callback kind and a set of flags written by chayns calls,
 * and by forwarding loading, scripting and background calls to the wrapped BaseChaynsWebView. Much
 * of the code drives the floating action button: showFabButton renders text or an icon into a
 * ringed bitmap, then positions the FABProgressCircle and slides it into view on the UI thread,
 * and it can schedule a repeating wobble through an Rx timer; hideFabButton cancels that timer and
 * slides the button out. checkAccessTokenChange compares the current Facebook and login tokens
 * with the ones captured at construction, then either notifies the page or reloads it. Geolocation
 * and Bluetooth requests go to GPSManager and the Bluetooth factory, and clearing callbacks also
 * stops live geolocation.
 */
package com.Renrivo.android.slitte.web;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.Renrivo.android.chayns.calls.action.general.AddErrorListenerCall;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.SetActionCallbackCall;
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.GPSManager;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.icons.iconify.FAIconManager;
import com.Renrivo.android.icons.iconify.Iconify;
import com.Renrivo.android.slitte.BaseActivity;
import com.Renrivo.android.slitte.BaseFragmentActivity;
import com.Renrivo.android.slitte.BuildConfig;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.SlittePreferenceActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactoryMyChaynsExtension;
import com.Renrivo.android.slitte.widgets.CounterFab;
import com.facebook.CallbackManager;
import com.github.jorgecastilloprz.FABProgressCircle;
import com.tobit.android.tobittextlib.TobitTextLib;
import com.tobit.javaLogger.Log;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ChaynsCallsImpl implements IChaynsWebView.AdContainerListener, IChaynsWebView {

    /**
     * One callback per ChaynsWebViewCallback kind, keyed by the enum's ordinal; setting the same
     * kind again replaces the earlier callback.
     */
    private SparseArray<IValueCallback> m_callbacks = new SparseArray<>();
    /**
     * Facebook token seen at construction or at the last detected change; checkAccessTokenChange
     * compares against it to decide whether the page must reload.
     */
    private String m_strFBOldAccessToken;
    /**
     * Login token baseline for checkAccessTokenChange, compared ignoring case and allowed to be
     * null when nobody is logged in.
     */
    private String m_strWebToken;
    /**
     * Looping side-to-side animation of the FAB; it is created only when a timer from
     * showFabButton fires, so it stays null until then.
     */
    private ObjectAnimator fabWobbleAnimator;
    /**
     * Pending wobble timer from showFabButton; it is disposed before a new one is scheduled and on
     * hide, so at most one timer is live.
     */
    private Disposable disposable;
    private boolean m_isChoosePicture;
    private boolean m_isChaynsWebsite;
    private int backgroundColor;
    private String mFileUploadServerUrl;
    private ArrayList<String> m_fbPermissions;
    private String m_nfcSilentDisconnectCallback;
    private int m_nfcRecognitionInterval;
    private boolean m_nfcRecognitionVibrate;
    /**
     * Error listeners keyed by address, one per address; the map is created lazily, so
     * getErrorListener returns null until the first addErrorListener.
     */
    private HashMap<String, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>> m_errorListeners;

    private Tab tab;
    private BaseChaynsWebView chaynsWebView;

    private Activity mActivity;
    private CounterFab m_fabButton;
    /**
     * Parent of the FAB, cast from fabButton.getParent(); it is the view that is moved, shown and
     * hidden, and it stays null when no FAB was passed in.
     */
    private FABProgressCircle fabProgressCircle;
    /**
     * Supplies how far the FAB is lifted above its resting place; translationY(-margin) moves it
     * up by that many pixels.
     */
    private CallBridge callBridge;
    /**
     * Records only whether startLiveGeoLocation or stopLiveGeoLocation was called last; it is set
     * true even when no geolocation callback exists.
     */
    private boolean m_isGPSScanning;

    public ChaynsCallsImpl(BaseChaynsWebView webView, Activity activity, Tab tab, CounterFab fabButton) {
        // The default bridge reports a margin of 0, so a shown FAB rests at translationY 0.
        this(webView, activity, tab, fabButton, new CallBridge() {
            @Override
            public int getFABMargin() {
                return 0;
            }
        });
    }

    public ChaynsCallsImpl(BaseChaynsWebView webView, Activity activity, Tab tab, CounterFab fabButton, CallBridge callBridge) {
        this.chaynsWebView = webView;
        this.mActivity = activity;
        this.tab = tab;
        this.m_fabButton = fabButton;
        if (fabButton != null) {
            // The FAB must sit directly inside a FABProgressCircle, otherwise this cast throws
            // ClassCastException.
            this.fabProgressCircle = (FABProgressCircle) fabButton.getParent();
        }
        this.callBridge = callBridge;

        // Captures the current tokens as baselines, so checkAccessTokenChange reacts only to
        // changes made after this object was created.
        m_strFBOldAccessToken = LoginManager.Companion.getInstance().getFBAccessToken();
        m_strWebToken = LoginManager.Companion.getInstance().getCurrentToken();
    }

    public BaseChaynsWebView getChaynsWebView() {
        return chaynsWebView;
    }

    @Override
    public void setCallback(ChaynsWebViewCallback key, IValueCallback value) {
        m_callbacks.put(key.ordinal(), value);
    }

    @Override
    public boolean hasCallback(ChaynsWebViewCallback key) {
        if (m_callbacks.get(key.ordinal()) != null) {
            return true;
        }
        return false;
    }

    @Override
    public void removeCallback(ChaynsWebViewCallback key) {
        m_callbacks.remove(key.ordinal());
    }

    /**
     * Returns null when no callback of that kind is registered.
     */
    @Override
    public IValueCallback getCallback(ChaynsWebViewCallback key) {
        return m_callbacks.get(key.ordinal());
    }

    @Override
    public void removeCallbacks() {
        // GPSManager was handed the geolocation callback, so live location is stopped before the
        // callbacks are dropped.
        if (m_callbacks.get(ChaynsWebViewCallback.GEO_LOCATION.ordinal()) != null) {
            stopLiveGeoLocation();
        }
        m_callbacks.clear();
    }

    @Override
    public Activity getActivity() {
        return this.mActivity;
    }

    @Override
    public Tab getTab() {
        return this.tab;
    }

    @Override
    public void setIsChoosePicture(boolean isChoosePicture) {
        m_isChoosePicture = isChoosePicture;
    }

    @Override
    public boolean isChoosePicture() {
        return m_isChoosePicture;
    }

    @Override
    public void setIsChaynsWebsite(boolean isChaynsWebsite) {
        m_isChaynsWebsite = isChaynsWebsite;
    }

    @Override
    public boolean isChaynsWebsite() {
        return m_isChaynsWebsite;
    }

    @Override
    public void setFileUploadServerUrl(String fileURL) {
        mFileUploadServerUrl = fileURL;
    }

    @Override
    public String getFileUploadServerUrl() {
        return mFileUploadServerUrl;
    }

    @Override
    public CallbackManager getFacebookCallbackManager() {
        // The first matching activity type wins; any other activity yields null, which callers
        // must handle.
        if (mActivity instanceof SlittePreferenceActivity) {
            return ((SlittePreferenceActivity) mActivity).getCallbackManager();
        } else if (mActivity instanceof BaseActivity) {
            return ((BaseActivity) mActivity).getCallbackManager();
        } else if (mActivity instanceof BaseFragmentActivity) {
            return ((BaseFragmentActivity) mActivity).getCallbackManager();
        }
        return null;
    }

    @Override
    public BaseFragmentActivity.IActivityResult getActivityResult() {
        // Unchecked cast: the activity must implement IActivityResult, or this throws
        // ClassCastException.
        return (BaseFragmentActivity.IActivityResult) mActivity;
    }

    @Override
    public void setTobitLoginExtraParams(String query) {
        if (tab != null) {
            // Adds the query to the URL params kept for this tapp's id; without a tab the call has
            // no effect.
            SlitteApp.Companion.addTappURLParam(tab.getTappID(), query);
        }
    }

    @Override
    public void setFBPermissions(ArrayList<String> permissions) {
        m_fbPermissions = permissions;
    }

    @Override
    public ArrayList<String> getFBPermissions() {
        return m_fbPermissions;
    }

    @Override
    public void setNFCSilentDisconnectCallback(String silentDisconnectCallback) {
        this.m_nfcSilentDisconnectCallback = silentDisconnectCallback;
    }

    @Override
    public String getNFCSilentDisconnectCallback() {
        return this.m_nfcSilentDisconnectCallback;
    }

    @Override
    public void setNFCRecognitionInterval(int recognitionInterval) {
        m_nfcRecognitionInterval = recognitionInterval;
    }

    @Override
    public int getNFCRecognitionInterval() {
        return m_nfcRecognitionInterval;
    }

    @Override
    public void setNFCRecognitionVibrate(boolean vibrate) {
        m_nfcRecognitionVibrate = vibrate;
    }

    @Override
    public boolean getNFCRecognitionVibrate() {
        return m_nfcRecognitionVibrate;
    }

    @Override
    public int getBackgroundColor() {
        return backgroundColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        // Chayns ID tapps always get the background from ColorManager, overriding whatever color
        // the page asked for.
        if (getTab() != null && getTab().isChaynsIdTapp()) {
            color = ColorManager.getINSTANCE().getChaynsIDTappBackground();
        }
        // The stored value is the requested or overridden color even when the view is made
        // transparent below, so getBackgroundColor reports that color and not the transparent one.
        backgroundColor = color;
        chaynsWebView.setBackgroundColor(color);
        if (SlitteApp.Companion.isChaynsApp()) {
            // In the chayns app the view is then forced transparent, so whatever lies behind the
            // web view shows through.
            chaynsWebView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public Object getTag() {
        // Without a web view there is no tag to read, so null is returned.
        if (chaynsWebView == null) {
            return null;
        }
        return chaynsWebView.getTag();
    }

    @Override
    public int getOverScrollMode() {
        return chaynsWebView.getOverScrollMode();
    }

    @Override
    public void setOverScrollMode(int overScrollMode) {
        chaynsWebView.setOverScrollMode(overScrollMode);
    }

    @Override
    public void addErrorListener(String address, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse> callback) {
        if (m_errorListeners == null) {
            m_errorListeners = new HashMap<>();
        }
        // A second listener for the same address replaces the first.
        m_errorListeners.put(address, callback);
    }

    @Override
    public HashMap<String, IValueCallback<AddErrorListenerCall.AddErrorListenerCallResponse>> getErrorListener() {
        return m_errorListeners;
    }

    @Override
    public void injectChaynsCodeAPI() {
        // Each app flavor forwards only to its own web view type: ChaynsWebView in the chayns app,
        // ChaynsLocationWebView otherwise; any other combination does nothing.
        if (SlitteApp.Companion.isChaynsApp() && chaynsWebView instanceof ChaynsWebView) {
            ((ChaynsWebView) chaynsWebView).injectChaynsCodeAPI();
        }
        if (!SlitteApp.Companion.isChaynsApp() && chaynsWebView instanceof ChaynsLocationWebView) {
            ((ChaynsLocationWebView) chaynsWebView).injectChaynsCodeAPI();
        }
    }

    @Override
    public boolean isChaynsWeb() {
        if (!SlitteApp.Companion.isChaynsApp()) {
            return false;
        }
        // In the chayns app a plain ChaynsWebView always counts as chayns web.
        if (chaynsWebView instanceof ChaynsWebView) {
            return true;
        } else if (chaynsWebView instanceof ChaynsLocationWebView) {
            if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getNavigationManager() != null) {
                // A location view counts only if it is the same instance held by the
                // ChaynsLocationFragment registered under the tapp id from
                // R.integer.david3_tappid; a missing activity, navigation manager or fragment
                // gives false.
                int david3TappId = mActivity.getResources().getInteger(R.integer.david3_tappid);
                Fragment fragment = SlitteActivity.getInstance().getNavigationManager().getFragmentById(david3TappId);
                if (fragment instanceof ChaynsLocationFragment) {
                    ChaynsLocationWebView cWebView = ((ChaynsLocationFragment) fragment).getWebView();
                    return cWebView != null && cWebView == chaynsWebView;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void setDOMReady() {
        // Uses the same flavor and view-type dispatch as injectChaynsCodeAPI.
        if (SlitteApp.Companion.isChaynsApp() && chaynsWebView instanceof ChaynsWebView) {
            ((ChaynsWebView) chaynsWebView).setDOMReady();
        }
        if (!SlitteApp.Companion.isChaynsApp() && chaynsWebView instanceof ChaynsLocationWebView) {
            ((ChaynsLocationWebView) chaynsWebView).setDOMReady();
        }
    }

    private Bitmap addWhiteBorder(Bitmap bmp, String color) {
        // Both sides come from fab_prog_radius, so the bitmap is square; getDimension returns
        // pixels, which the cast truncates.
        int imageWidth = (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.fab_prog_radius);
        int imageHeight = (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.fab_prog_radius);
        int borderWidth = (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.fab_prog_border);
        int centerX = imageWidth / 2;
        int centerY = imageHeight / 2;
        int radius = Math.min(centerX, centerY);
        // The canvas is padded by the border on every side; for example, a 56 px size and a 4 px
        // border give a 64 x 64 bitmap with its circles centered at (32, 32).
        Bitmap output = Bitmap.createBitmap(imageWidth + borderWidth * 2, imageHeight + borderWidth * 2, Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        Canvas canvas = new Canvas(output);
        Paint paintAccentColorPaint = new Paint();
        paintAccentColorPaint.setColor(Color.parseColor(color));
        // Fills the button color at 90% of the radius, for example 25.2 px for a 28 px radius,
        // which leaves a gap inside the ring drawn later.
        canvas.drawCircle(centerX + borderWidth, centerY + borderWidth, radius * 0.9f, paintAccentColorPaint);
        // Centers the icon on the canvas; an icon larger than the canvas gets negative offsets and
        // is clipped.
        canvas.drawBitmap(bmp, (canvas.getWidth() - bmp.getWidth()) / 2, (canvas.getHeight() - bmp.getHeight()) / 2, paint);
        Paint borderPaint = new Paint();
        borderPaint.setXfermode(null);
        borderPaint.setStyle(Paint.Style.STROKE);
        // The stored dark-mode test preference picks a fainter ring: white at alpha 0x80 instead
        // of 0xcc.
        if (Preferences.getPreference(SlitteApp.Companion.getAppContext(), "PREF_DARK_MODE_TEST", false)) {
            borderPaint.setColor(Color.parseColor("#80ffffff"));
        } else {
            borderPaint.setColor(Color.parseColor("#ccffffff"));
        }
        borderPaint.setStrokeWidth(borderWidth);
        // The ring is stroked last, at the full radius, so it lies over the edge of the fill and
        // the icon.
        canvas.drawCircle(centerX + borderWidth, centerY + borderWidth, radius, borderPaint);
        return output;
    }

    @Override
    public void showFabButton(final String text, final int textsize, final String icon, final String color, final String iconColor, final UpdateFloatingActionButtonCall.Progress progress,
                              final UpdateFloatingActionButtonCall.FAB_POSITION position, final int animationTimeout, final ICallback callback, final String count) {
        if (m_fabButton != null) {
            // A null or empty count clears the badge; longer counts are cut to three characters,
            // so "1234" shows as "123".
            if (count == null || TextUtils.isEmpty(count)) {
                m_fabButton.setCount(null);
            } else {
                try {
                    if (count.length() > 3) {
                        m_fabButton.setCount(count.substring(0, 3));
                    } else {
                        m_fabButton.setCount(count);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            Bitmap iconBitmap = null;
            // Text wins over icon, and with neither the fa-info icon is used; iconColor must be a
            // string Color.parseColor accepts, and it defaults to white.
            if (text != null) {
                // The default text size is the fab_size dimension in pixels; a positive textsize
                // is converted with StaticMethods.pxToDp instead.
                float textSize = SlitteApp.Companion.getAppContext().getResources().getDimensionPixelSize(R.dimen.fab_size);
                if (textsize > 0) {
                    textSize = StaticMethods.pxToDp(textsize);
                }
                iconBitmap = textAsBitmap(text, textSize, iconColor != null ? Color.parseColor(iconColor) : Color.WHITE);
            } else if (icon != null) {
                iconBitmap = iconAsBitmap(icon, iconColor != null ? Color.parseColor(iconColor) : Color.WHITE);
            } else {
                iconBitmap = iconAsBitmap("fa-info", iconColor != null ? Color.parseColor(iconColor) : Color.WHITE);
            }

            final Bitmap finalIconBitmap = iconBitmap;
            // When no bitmap could be made, the FAB on screen is left unchanged, although the
            // touch area below is still updated.
            if (finalIconBitmap != null && mActivity != null) {
                // Layout, animation and listener changes touch views, so they run on the UI
                // thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RelativeLayout.LayoutParams fabParams = (RelativeLayout.LayoutParams) fabProgressCircle.getLayoutParams();
                        // All three alignment rules are removed first, so a FAB moved from one
                        // side to another does not keep its old rule.
                        fabParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                        fabParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        fabParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        switch (position) {
                            case CENTER:
                                fabParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                                break;
                            case LEFT:
                                fabParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                                break;
                            // RIGHT and any other position align the FAB to the right edge.
                            default:
                                fabParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                                break;

                        }
                        fabProgressCircle.setLayoutParams(fabParams);
                        fabProgressCircle.setVisibility(View.VISIBLE);
                        String fabColor = color;
                        // Without a color, the default resource color becomes a hex string with
                        // the alpha dropped, because addWhiteBorder parses a string; for example,
                        // 0xFF2196F3 becomes "#2196F3".
                        if (fabColor == null) {
                            fabColor = String.format("#%06X", (0xFFFFFF & ContextCompat.getColor(getActivity(), R.color.floating_button_default_color)));
                        }
                        m_fabButton.setImageBitmap(addWhiteBorder(finalIconBitmap, fabColor));
                        // The shadow outline is an oval from the left and top elevation offsets to
                        // 1.5 times fab_prog_radius in pixels, for example 60 px for a 40 px
                        // radius.
                        ViewOutlineProvider viewOutlineProvider = new ViewOutlineProvider() {

                            @Override
                            public void getOutline(View view, Outline outline) {
                                int size = SlitteApp.Companion.getAppContext().getResources().getDimensionPixelSize(R.dimen.fab_prog_radius);
                                int topValue = SlitteApp.Companion.getAppContext().getResources().getDimensionPixelSize(R.dimen.fab_outline_elevation_top);
                                int leftValue = SlitteApp.Companion.getAppContext().getResources().getDimensionPixelSize(R.dimen.fab_outline_elevation_left);
                                int extendSize = (int) (size * 1.5f);
                                outline.setOval(leftValue, topValue, extendSize, extendSize);
                            }

                        };
                        m_fabButton.setOutlineProvider(viewOutlineProvider);

                        System.out.println("FAB show: " + -callBridge.getFABMargin());
                        // Slides the FAB up by the bridge margin; the progress state is applied
                        // only after this slide ends.
                        fabProgressCircle.animate().translationY(-callBridge.getFABMargin()).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (progress != null) {
                                    // The progress arc defaults to ColorManager's color at full
                                    // alpha and keeps that color if the given one fails to parse.
                                    int progressBarColor = ColorManager.getINSTANCE().getColor(1f);
                                    if (progress.getColor() != null) {
                                        try {
                                            progressBarColor = Color.parseColor(progress.getColor());
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    fabProgressCircle.setArcColor(progressBarColor);
                                    fabProgressCircle.show();
                                } else {
                                    // Without progress the arc is hidden, and errors from hide are
                                    // printed and ignored.
                                    try {
                                        fabProgressCircle.hide();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }
                        }).setInterpolator(new DecelerateInterpolator(2F)).start();
                        // A null callback leaves any click listener from an earlier call in place.
                        if (callback != null) {
                            m_fabButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    callback.callback();
                                }
                            });
                        }
                        // Any earlier wobble timer is cancelled, so each show restarts the
                        // countdown.
                        if (disposable != null) {
                            disposable.dispose();
                        }
                        // A positive timeout schedules the wobble that many seconds later, so 5
                        // starts it five seconds after showing; zero or less means no wobble.
                        if (animationTimeout > 0) {
                            disposable = Observable.timer(animationTimeout, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(tick -> {
                                // The wobble swings fab_wobble_distance to each side of the
                                // current x three times and then returns to the start, all within
                                // one second.
                                float from = fabProgressCircle.getX();
                                float to1 = fabProgressCircle.getX() - StaticMethods.dpToPx(R.dimen.fab_wobble_distance);
                                float to2 = fabProgressCircle.getX() + StaticMethods.dpToPx(R.dimen.fab_wobble_distance);

                                fabWobbleAnimator = ObjectAnimator.ofFloat(fabProgressCircle, "x", from, to1, to2, to1, to2, to1, to2, from);
                                fabWobbleAnimator.setDuration(1000);
                                fabWobbleAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                                // Auto-cancel stops an earlier animator on the same target and
                                // property when this one starts.
                                fabWobbleAnimator.setAutoCancel(true);
                                fabWobbleAnimator.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Restarting from onAnimationEnd with a one-second delay
                                        // makes the wobble repeat until hideFabButton ends it and
                                        // removes its listeners.
                                        fabWobbleAnimator.setStartDelay(1000);
                                        fabWobbleAnimator.start();
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }
                                });
                                fabWobbleAnimator.start();
                            });
                        }
                    }
                });
            }
            // Extra clickable margin added around the FAB on every side.
            int touchableMargin = SlitteApp.Companion.getAppContext().getResources().getDimensionPixelSize(R.dimen.fab_touchable_margin);
            View parent = (View) m_fabButton.getParent();
            if (parent != null) {
                parent.post(new Runnable() {
                    // Post in the parent's message queue to make sure the parent
                    // lays out its children before we call getHitRect()
                    @Override
                    public void run() {
                        Rect delegateArea = new Rect();
                        m_fabButton.getHitRect(delegateArea);
                        // Widens the hit rect in parent coordinates; for example, (100, 100, 156,
                        // 156) with an 8 px margin becomes (92, 92, 164, 164).
                        delegateArea.top -= touchableMargin;
                        delegateArea.left -= touchableMargin;
                        delegateArea.bottom += touchableMargin;
                        delegateArea.right += touchableMargin;
                        TouchDelegate expandedArea = new TouchDelegate(delegateArea, m_fabButton);

                        // give the delegate to an ancestor of the view we're delegating the area to
                        parent.setTouchDelegate(expandedArea);
                    }
                });
            }


        }
    }

    @Override
    public void recalculateFABMargin() {
        if (m_fabButton != null) {
            // Only a FAB that is at rest or lifted, with a translation of zero or less, is moved;
            // a hidden FAB has a positive translation and stays off-screen.
            if (fabProgressCircle.getTranslationY() <= 0) {
                fabProgressCircle.animate().translationY(-callBridge.getFABMargin()).setInterpolator(new DecelerateInterpolator(2F)).start();
            }
        }
    }

    private Bitmap textAsBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        // The bitmap is sized to the measured text: width is the text advance rounded to the
        // nearest pixel, height is ascent plus descent, and drawing at the baseline keeps every
        // glyph inside.
        float baseline = -paint.ascent(); // ascent() is negative
        int width = (int) (paint.measureText(text) + 0.5f); // round
        int height = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, paint);
        return image;
    }

    private Bitmap iconAsBitmap(String strIcon, int textColor) {
        // Returns null for a null name or on any failure, so callers must check the result before
        // use.
        if (strIcon == null) {
            return null;
        }
        try {
            Resources resources = mActivity.getResources();
            // Icons are rendered solid and square, at the fab_size dimension in pixels.
            return FAIconManager.getInstance(SlitteApp.Companion.getAppContext()).getBitmap(SlitteApp.Companion.getAppContext(),
                    strIcon, Iconify.FAIconStyle.SOLID,
                    (int) resources.getDimension(R.dimen.fab_size),
                    (int) resources.getDimension(R.dimen.fab_size),
                    textColor, false, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void hideFabButton() {
        // Without a FAB container or an activity, nothing happens.
        if (fabProgressCircle != null && mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cancels a wobble that is still waiting on its timer.
                    if (disposable != null) {
                        disposable.dispose();
                    }
                    // Stops a running wobble and detaches its restart listener; any exception from
                    // this cleanup is ignored, so the slide-out below still runs.
                    try {
                        fabWobbleAnimator.end();
                        fabWobbleAnimator.removeAllListeners();
                        fabProgressCircle.clearAnimation();
                    } catch (Exception ex) {

                    }

                    // The slide distance is the FAB height plus its bottom margin plus the current
                    // cards layout height, for example 72 + 16 + 0 = 88 px, which moves it below
                    // its resting place.
                    int cardsH = 0;
                    if (SlitteActivity.getInstance() != null) {
                        cardsH = SlitteActivity.getInstance().calculateCardsLayoutHeight(false);
                    }
                    int translationY = fabProgressCircle.getHeight() + mActivity.getResources().getDimensionPixelSize(R.dimen.fab_margin_bottom) + cardsH;
                    fabProgressCircle.animate().translationY(translationY).setInterpolator(new AccelerateInterpolator(2F)).start();
                    try {
                        fabProgressCircle.hide();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void setKeepScreenOn(boolean enable) {
        // The flag belongs to a view, so it is set on the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chaynsWebView.setKeepScreenOn(enable);
            }
        });
    }

    @Override
    public void startLiveGeoLocation() {
        m_isGPSScanning = true;
        // Live updates start only when a geolocation callback is registered, but the scanning flag
        // is set either way.
        if (hasCallback(ChaynsWebViewCallback.GEO_LOCATION)) {
            GPSManager.INSTANCE.startLiveLocationData(getCallback(ChaynsWebViewCallback.GEO_LOCATION));
        }
    }

    @Override
    public void stopLiveGeoLocation() {
        m_isGPSScanning = false;
        // Stops live data on the shared GPSManager instance.
        GPSManager.INSTANCE.stopLiveLocationData();
    }

    @Override
    public boolean isGPSScanning() {
        return m_isGPSScanning;
    }

    @Override
    public void tappVisibilityChanged(String... visibilities) {
        try {
            // Joins the values with "|", so ["visible", "hidden"] gives "visible|hidden"; null or
            // empty input yields an empty string.
            String joined = "";
            if (visibilities != null && visibilities.length > 0) {
                for (int i = 0; i < visibilities.length; i++) {
                    if (i == visibilities.length - 1) {
                        joined += visibilities[i];
                    } else {
                        joined += visibilities[i] + "|";
                    }
                }
            }
            // An open web dialog is told first, then this view's own callback if it has one.
            if (WebDialogWrapper.Companion.getInstance() != null) {
                WebDialogWrapper.Companion.getInstance().executeCallbackIfDialogIsShown(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED, joined);
            }
            if (hasCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED)) {
                getCallback(ChaynsWebViewCallback.ON_TAPP_VISIBILITY_CHANGED).callback(joined);
            }
        } catch (Exception ex) {
            // Failures are only logged, so a visibility change never throws to the caller.
            Log.e("tappVisibilityChanged", "Error on tappVisibilityChanged: " + ex.getMessage());
        }
    }

    @Override
    public boolean checkAccessTokenChange() {
        // Becomes true when a reload was started or a login token change was handled.
        boolean didReload = false;
        try {
            // Phase one: a new non-null Facebook token becomes the new baseline, and the page
            // reloads only if its tab URL contains the ##fbtoken## placeholder.
            if (tab != null && LoginManager.Companion.getInstance() != null && LoginManager.Companion.getInstance().getFBAccessToken() != null &&
                    !LoginManager.Companion.getInstance().getFBAccessToken().equals(m_strFBOldAccessToken)) {
                m_strFBOldAccessToken = LoginManager.Companion.getInstance().getFBAccessToken();
                if (tab.getUrl().contains("##fbtoken##")) {
                    chaynsWebView.loadUrl(SlitteURLHelper.Companion.checkAndCorrectUrl(tab.getUrl(), null, null, false));
                    didReload = true;
                }
            }

            // Phase two runs only when phase one did not reload, and fires when the login token
            // differs ignoring case or has become null; after a Facebook reload the login baseline
            // is not updated, so a later call still sees that change.
            if (!didReload && ((LoginManager.Companion.getInstance() != null && LoginManager.Companion.getInstance().getCurrentToken() != null &&
                    !LoginManager.Companion.getInstance().getCurrentToken().equalsIgnoreCase(m_strWebToken))
                    || (LoginManager.Companion.getInstance() != null && LoginManager.Companion.getInstance().getCurrentToken() == null && m_strWebToken != null))) {
                m_strWebToken = LoginManager.Companion.getInstance().getCurrentToken();

                // A page that registered for access token changes is notified instead of being
                // reloaded.
                if (getCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE) != null) {
                    this.getCallback(ChaynsWebViewCallback.ACCESS_TOKEN_CHANGE).callback(null);
                } else {
                    // Web dialogs and codes views are not reloaded, but the change still counts as
                    // handled.
                    if (chaynsWebView instanceof ChaynsWebView && ((ChaynsWebView) chaynsWebView).isWebDialog()) {
                        return true;
                    }
                    if (chaynsWebView instanceof ChaynsCodesWebView) {
                        return true;
                    }
                    if (tab != null) {
                        if (chaynsWebView instanceof ChaynsWebView) {
                            chaynsWebView.loadUrl(SlitteURLHelper.Companion.checkAndCorrectUrl(tab.getUrl(), null, null, false));
                        } else if (chaynsWebView instanceof ChaynsLocationWebView) {
                            // Location views reload their current URL, falling back to the initial
                            // URL when nothing is loaded yet.
                            String url = chaynsWebView.getUrl();
                            // The request headers carry the bearer token when one exists, plus the
                            // app version code, the login flag and the app language.
                            Map<String, String> headers = new HashMap<>();
                            String token = LoginManager.Companion.getInstance().getCurrentToken();
                            if (token != null) {
                                headers.put("Authorization", "Bearer " + token);
                            }
                            headers.put("X-mychanys", String.valueOf(BuildConfig.VERSION_CODE));
                            headers.put("chayns-login", ((ChaynsLocationWebView) chaynsWebView).isLogin() ? "1" : "0");
                            headers.put("Accept-Language", TobitTextLib.INSTANCE.getAppLang());
                            if (TextUtils.isEmpty(url)) {
                                url = ((ChaynsLocationWebView) chaynsWebView).getInitUrl();

                            }
                            if (null != url && !TextUtils.isEmpty(url)) {
                                // The headers are sent only in login mode; otherwise the URL is
                                // loaded without them.
                                if (((ChaynsLocationWebView) chaynsWebView).isLogin()) {
                                    chaynsWebView.loadUrl(
                                            ((ChaynsLocationWebView) chaynsWebView).getUrlWithAdditionalParams(url), headers);
                                } else {
                                    chaynsWebView.loadUrl(((ChaynsLocationWebView) chaynsWebView).getUrlWithAdditionalParams(url));
                                }
                            }
                        } else {
                            chaynsWebView.loadUrl(SlitteURLHelper.Companion.checkAndCorrectUrl(tab.getUrl(), null, null, false));
                        }
                    } else {
                        // Without a tab, only location views reload, with the same headers and URL
                        // fallback as above; other views are left as they are.
                        if (chaynsWebView instanceof ChaynsLocationWebView) {
                            String url = chaynsWebView.getUrl();
                            Map<String, String> headers = new HashMap<>();
                            String token = LoginManager.Companion.getInstance().getCurrentToken();
                            if (token != null) {
                                headers.put("Authorization", "Bearer " + token);
                            }
                            headers.put("X-mychanys", String.valueOf(BuildConfig.VERSION_CODE));
                            headers.put("chayns-login", ((ChaynsLocationWebView) chaynsWebView).isLogin() ? "1" : "0");
                            headers.put("Accept-Language", TobitTextLib.INSTANCE.getAppLang());
                            if (TextUtils.isEmpty(url)) {
                                url = ((ChaynsLocationWebView) chaynsWebView).getInitUrl();

                            }
                            if (url != null && !TextUtils.isEmpty(url)) {
                                if (((ChaynsLocationWebView) chaynsWebView).isLogin()) {
                                    chaynsWebView.loadUrl(((ChaynsLocationWebView) chaynsWebView).getUrlWithAdditionalParams(url), headers);
                                } else {
                                    chaynsWebView.loadUrl(((ChaynsLocationWebView) chaynsWebView).getUrlWithAdditionalParams(url));
                                }
                            }
                        }
                    }
                }
                // a changed login token counts as handled
                didReload = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception is printed and logged, and the result reflects only what happened
            // before it.
            Log.e("ChaynsCallsImpl", e, "Call 66 exception");
        }
        return didReload;
    }

    @Override
    public void startBleBeaconSearch(boolean start, Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, Integer callbackIndex, String airdentifyKey) {
        // Bluetooth scanning is delegated to the shared factory, which receives this object's
        // activity.
        ChaynsBluetoothFactoryMyChaynsExtension.getInstance().startBleBeaconSearch(start, callback, callbackIndex, this.getActivity(), airdentifyKey);
    }

    @Override
    public void getBleDevices(Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback, Integer callbackIndex) {
        // This object is passed to the factory along with the callback and its index.
        ChaynsBluetoothFactoryMyChaynsExtension.getInstance().getBleDevices(callback, callbackIndex, this);
    }
    @Override
    public void initNewURLTabCaptionButton(String label, final Callback<Void> callback) {
    }

    @Override
    public void setTappActionCallback(Callback<Map<String, Object>> callback) {
        chaynsWebView.setTappActionCallback(callback);
    }

    @Override
    public void setActionCallback(Callback<Map<String, Object>> callback, SetActionCallbackCall.ActionTypes actionType) {
        chaynsWebView.setActionCallback(callback, actionType);
    }



    @Override
    public void setShowHotCards(boolean showHotCards) {
        // Stored on the web view's own field, so anything else reading that field sees the same
        // value.
        chaynsWebView.showHotCards = showHotCards;
    }

    @Override
    public boolean getShowHotCards() {
        return chaynsWebView.showHotCards;
    }

    @Override
    public void enabledFTLGame(boolean enabled) {
    }

    @Override
    public boolean isFTLRegistered() {
        return false;
    }

    @Override
    public ChaynsWebViewClient webviewClient() {
        return chaynsWebView.chaynsWebViewClient;
    }

    @Override
    public void loadUrl(String url) {
        // URLs containing bluetoothStatusCallback are loaded only while the current tapp id is
        // 250357 and are dropped otherwise; every load goes through checkAndCorrectUrl, and url
        // must not be null.
        if (url.contains("bluetoothStatusCallback")) {
            if (TabManager.getINSTANCE().getCurrentTappId() == 250357) {
                chaynsWebView.loadUrl(SlitteURLHelper.Companion.checkAndCorrectUrl(url, null, null, false));
            }
        } else {
            chaynsWebView.loadUrl(SlitteURLHelper.Companion.checkAndCorrectUrl(url, null, null, false));
        }
    }

    @Override
    public void evaluateJavascript(String script, ValueCallback<String> valueCallback) {
        // Null or empty scripts are skipped, and in that case valueCallback is never called.
        if (!TextUtils.isEmpty(script)) {
            chaynsWebView.evaluateJavascript(script, valueCallback);
        }
    }

    @Override
    public boolean post(Runnable runnable) {
        // Returns the view's own result, which is false when the runnable could not be queued.
        return chaynsWebView.post(runnable);
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        chaynsWebView.addJavascriptInterface(object, name);
    }

    @Override
    public void removeJavascriptInterface(String name) {
        chaynsWebView.removeJavascriptInterface(name);
    }
}
