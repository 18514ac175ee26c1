/*
 * Holds one tapp's data, read by the navigation and web view code: its id, name, URL, display
 * flags and layout options. Only url, tappID and urlLoaded have setters; every other field is read
 * through a getter only. A new Tab starts displayed, with empty layout options.
 */
package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.api.models.LayoutOptions;

public class Tab {
    private String url;
    private int tappID;
    private String name;
    private String text;
    private int sortId;
    /**
     * showTappBar lists only displayed tapps.
     */
    private boolean displayed = true;
    private boolean hideFromMenu;
    /**
     * Protected, so SubTapp can set it in its constructor.
     */
    protected boolean subTapp;
    private String customUrl;
    private LayoutOptions layoutOptions = new LayoutOptions();
    private boolean injectHeader;
    private boolean sendAuthenticationHeader;
    private boolean loadPostURL;
    private boolean urlLoaded;
    private boolean loadOnFirstShow;
    private boolean chaynsIdTapp;

    public Tab() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getTappID() {
        return tappID;
    }

    public void setTappID(int tappID) {
        this.tappID = tappID;
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public int getSortId() {
        return sortId;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public boolean isHideFromMenu() {
        return hideFromMenu;
    }

    public boolean isSubTapp() {
        return subTapp;
    }

    public String getCustomUrl() {
        return customUrl;
    }

    public LayoutOptions getLayoutOptions() {
        // Callers never get null: a null field is replaced with fresh options on first read.
        if (layoutOptions == null) {
            layoutOptions = new LayoutOptions();
        }
        return layoutOptions;
    }

    public boolean isInjectHeader() {
        return injectHeader;
    }

    public boolean isSendAuthenticationHeader() {
        return sendAuthenticationHeader;
    }

    public boolean isLoadPostURL() {
        return loadPostURL;
    }

    public boolean isUrlLoaded() {
        return urlLoaded;
    }

    public void setUrlLoaded(boolean urlLoaded) {
        this.urlLoaded = urlLoaded;
    }

    public boolean loadOnFirstShow() {
        return loadOnFirstShow;
    }

    public boolean isChaynsIdTapp() {
        return chaynsIdTapp;
    }
}
