package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.api.models.LayoutOptions;

public class SubTapp {
    private int tappID;
    private String name;
    private String text;
    private int sortId;
    private boolean hideFromMenu;
    private boolean subTapp = true;
    private String customUrl;
    private LayoutOptions layoutOptions = new LayoutOptions();

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public int getSortId() {
        return sortId;
    }

    public int getTappID() {
        return tappID;
    }

    public LayoutOptions getLayoutOptions() {
        if (layoutOptions == null) {
            layoutOptions = new LayoutOptions();
        }
        return layoutOptions;
    }

    public boolean isSubTapp() {
        return subTapp;
    }

    public String getCustomUrl() {
        return customUrl;
    }

    public boolean isHideFromMenu() {
        return hideFromMenu;
    }
}
