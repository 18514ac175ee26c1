/*
 * Tree of plain Gson objects filled through setters and serialised into the JSON handed to pages:
 * app data, device data and the user, each under the key named in its SerializedName. Nested types
 * are reused, such as NewTab for the tapp lists and the selected tapp, and NewMargin inside fonts
 * and metrics. Because Gson leaves out null fields by default, unset objects and strings disappear
 * from the output, while unset int and boolean fields still appear as 0 and false.
 */
package com.Renrivo.android.chayns.calls.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Typed form of the global information sent to pages. Serialised with Gson; the JSON keys are the
 * same as those of the JSON builders in the app's GlobalInformation.
 */
public class GlobalInformation {
    /**
     * The JSON key comes from the annotation, so renaming the field changes nothing for pages
     * while changing the annotation does. appInfo has no setter and is protected, so only this
     * package or a subclass can fill it.
     */
    @SerializedName("AppInfo")
    protected NewAppInfo appInfo;
    /**
     * device and appUser are replaced whole by their setters, which store the given object itself,
     * so later changes to that object show up in the next serialisation.
     */
    @SerializedName("Device")
    private NewDeviceInfo device;
    @SerializedName("AppUser")
    private NewAppUser appUser;

    public void setDevice(NewDeviceInfo device) {
        this.device = device;
    }

    public void setAppUser(NewAppUser appUser) {
        this.appUser = appUser;
    }

    /**
     * App-level values; every setter stores its argument unchanged with no checks, so a null
     * string or list simply drops out of the JSON.
     */
    public static class NewAppInfo {
        /**
         * The int fields here, such as ColorScheme and LocationID, are always written, as 0 when
         * never set.
         */
        @SerializedName("ColorScheme")
        private int colorScheme;
        @SerializedName("FacebookAppID")
        private String facebookAppID;
        @SerializedName("FacebookPageID")
        private String facebookPageID;
        /**
         * SiteID is the only field here with no setter and is protected; its capitalised field
         * name does not matter since the key comes from the annotation.
         */
        @SerializedName("SiteID")
        protected String SiteID;
        @SerializedName("Title")
        private String title;
        @SerializedName("Version")
        private String version;
        @SerializedName("SchemeColors")
        private NewSchemeColor schemeColors;
        /**
         * Tapps and SubTapps are separate lists of the same NewTab type, each left out when null.
         */
        @SerializedName("Tapps")
        private ArrayList<NewTab> tapps;
        @SerializedName("PlaybackInfo")
        private NewPlaybackInfo playbackInfo;
        @SerializedName("ChaynsProLicence")
        private int chaynsProLicence;
        @SerializedName("LocationID")
        private int locationID;
        /**
         * The key is Store while the field and setter say storePackageName; pages see only Store.
         */
        @SerializedName("Store")
        private String storePackageName;
        /**
         * TappSelected is a NewTab too; if it is the same object as one in Tapps, Gson writes it
         * out twice, since it tracks no shared references.
         */
        @SerializedName("TappSelected")
        private NewTab tappSelected;
        @SerializedName("LocationPersonID")
        private String locationPersonID;
        @SerializedName("AppFlavor")
        private String appFlavor;
        /**
         * This Language is separate from the Language key of NewAppUser; each object writes its
         * own.
         */
        @SerializedName("Language")
        private String language;
        /**
         * AdEnabled and ArEnabled are primitive booleans, so they are written as false when never
         * set rather than left out.
         */
        @SerializedName("AdEnabled")
        private boolean adEnabled;
        @SerializedName("ArEnabled")
        private boolean arEnabled;
        @SerializedName("SubTapps")
        private ArrayList<NewTab> subTapps;
        /**
         * Domain and Color are free strings; this class neither checks them nor derives them from
         * SchemeColors.
         */
        @SerializedName("Domain")
        private String domain;
        @SerializedName("Color")
        private String color;
        @SerializedName("ColorMode")
        private int colorMode;

        public void setColorScheme(int colorScheme) {
            this.colorScheme = colorScheme;
        }

        public void setFacebookAppID(String facebookAppID) {
            this.facebookAppID = facebookAppID;
        }

        public void setFacebookPageID(String facebookPageID) {
            this.facebookPageID = facebookPageID;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setSchemeColors(NewSchemeColor schemeColors) {
            this.schemeColors = schemeColors;
        }

        /**
         * Stores the list reference as given; passing null removes Tapps from the output rather
         * than writing an empty list.
         */
        public void setTapps(ArrayList<NewTab> tapps) {
            this.tapps = tapps;
        }

        /**
         * Returns the stored list itself, not a copy, so adding to it changes what is serialised
         * without calling setTapps; getSubTapps behaves the same.
         */
        public ArrayList<NewTab> getTapps() {
            return tapps;
        }

        public void setPlaybackInfo(NewPlaybackInfo playbackInfo) {
            this.playbackInfo = playbackInfo;
        }

        public void setChaynsProLicence(int chaynsProLicence) {
            this.chaynsProLicence = chaynsProLicence;
        }

        public void setLocationID(int locationID) {
            this.locationID = locationID;
        }

        public void setStorePackageName(String storePackageName) {
            this.storePackageName = storePackageName;
        }

        public void setTappSelected(NewTab tappSelected) {
            this.tappSelected = tappSelected;
        }

        public void setLocationPersonID(String locationPersonID) {
            this.locationPersonID = locationPersonID;
        }

        public void setAppFlavor(String appFlavor) {
            this.appFlavor = appFlavor;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public void setAdEnabled(boolean adEnabled) {
            this.adEnabled = adEnabled;
        }

        public void setArEnabled(boolean arEnabled) {
            this.arEnabled = arEnabled;
        }

        public void setSubTapps(ArrayList<NewTab> subTapps) {
            this.subTapps = subTapps;
        }

        public ArrayList<NewTab> getSubTapps() {
            return subTapps;
        }

        public void setDomain(String domain) {
            this.domain = domain;
        }

        public void setColor(String color) {
            this.color = color;
        }

        /**
         * As with the other int fields, 0 is indistinguishable in the output from never having
         * been set.
         */
        public void setColorMode(int colorMode) {
            this.colorMode = colorMode;
        }

        /**
         * Playback state; IsAppControlVisible and PlayBackStatus are ints, written as numbers even
         * when never set, while StreamURL drops out when null.
         */
        public static class NewPlaybackInfo {
            @SerializedName("IsAppControlVisible")
            private int isAppControlVisible;
            @SerializedName("PlayBackStatus")
            private int playBackStatus;
            @SerializedName("StreamURL")
            private String streamURL;

            public void setIsAppControlVisible(int isAppControlVisible) {
                this.isAppControlVisible = isAppControlVisible;
            }

            public void setPlayBackStatus(int playBackStatus) {
                this.playBackStatus = playBackStatus;
            }

            public void setStreamURL(String streamURL) {
                this.streamURL = streamURL;
            }
        }

        /**
         * One tapp entry as it appears in Tapps, SubTapps and TappSelected; the three booleans are
         * written as false and SortID and TappID as 0 when never set.
         */
        public static class NewTab {
            @SerializedName("InternalName")
            private String internalName;
            @SerializedName("ShowName")
            private String showName;
            @SerializedName("SortID")
            private int sortID;
            @SerializedName("TappID")
            private int tappID;
            @SerializedName("ExclusiveView")
            private boolean exclusiveView;
            @SerializedName("SubTapp")
            private boolean subTapp;
            /**
             * CustomUrl is the only string besides the two names; all three vanish from the output
             * when null.
             */
            @SerializedName("CustomUrl")
            private String customUrl;
            @SerializedName("HiddenFromMenu")
            private boolean hiddenFromMenu;

            public void setInternalName(String internalName) {
                this.internalName = internalName;
            }

            public void setShowName(String showName) {
                this.showName = showName;
            }

            public void setSortID(int sortID) {
                this.sortID = sortID;
            }

            public void setTappID(int tappID) {
                this.tappID = tappID;
            }

            public void setExclusiveView(boolean exclusiveView) {
                this.exclusiveView = exclusiveView;
            }

            public void setSubTapp(boolean subTapp) {
                this.subTapp = subTapp;
            }

            public void setCustomUrl(String customUrl) {
                this.customUrl = customUrl;
            }

            public void setHiddenFromMenu(boolean hiddenFromMenu) {
                this.hiddenFromMenu = hiddenFromMenu;
            }
        }

        /**
         * Colours as "#RRGGBB".
         */
        public static class NewSchemeColor {
            /**
             * Nine colour strings, each stored as given with no format check; a null entry is left
             * out of the JSON.
             */
            @SerializedName("Background")
            private String background;
            @SerializedName("C100")
            private String c100;
            @SerializedName("C80")
            private String c80;
            @SerializedName("C30")
            private String c30;
            @SerializedName("C20")
            private String c20;
            @SerializedName("C10")
            private String c10;
            @SerializedName("Item")
            private String item;
            @SerializedName("Menu")
            private String menu;
            @SerializedName("Text")
            private String text;

            public void setBackground(String background) {
                this.background = background;
            }

            public void setC100(String c100) {
                this.c100 = c100;
            }

            public void setC80(String c80) {
                this.c80 = c80;
            }

            public void setC30(String c30) {
                this.c30 = c30;
            }

            public void setC20(String c20) {
                this.c20 = c20;
            }

            public void setC10(String c10) {
                this.c10 = c10;
            }

            public void setItem(String item) {
                this.item = item;
            }

            public void setMenu(String menu) {
                this.menu = menu;
            }

            public void setText(String text) {
                this.text = text;
            }
        }
    }

    /**
     * Device values; every field is an object or a string, so an unset one is simply absent from
     * the JSON.
     */
    public static class NewDeviceInfo {
        @SerializedName("SystemName")
        private String systemName;
        @SerializedName("SystemVersion")
        private String systemVersion;
        @SerializedName("UID")
        private String uid;
        @SerializedName("LanguageID")
        private String languageID;
        @SerializedName("Model")
        private String model;
        /**
         * Metrics is the only nested object here and is left out entirely when never set.
         */
        @SerializedName("Metrics")
        private NewDeviceMetrics metrics;

        public void setSystemName(String systemName) {
            this.systemName = systemName;
        }

        public void setSystemVersion(String systemVersion) {
            this.systemVersion = systemVersion;
        }

        /**
         * setUID differs in case from its field uid; the JSON key is UID either way.
         */
        public void setUID(String uid) {
            this.uid = uid;
        }

        public void setLanguageID(String languageID) {
            this.languageID = languageID;
        }

        public void setModel(String model) {
            this.model = model;
        }

        /**
         * Stores the metrics object itself; changes made to it after this call still appear when
         * the tree is serialised.
         */
        public void setMetrics(NewDeviceMetrics metrics) {
            this.metrics = metrics;
        }

        /**
         * Sizes and margins in px.
         */
        public static class NewDeviceMetrics {
            /**
             * Five text styles share NewFont and two margins share NewMargin; FontFace is the only
             * plain string, and any unset part is omitted.
             */
            @SerializedName("BodyText")
            private NewFont bodyText;
            @SerializedName("ContentTileMargin")
            private NewMargin contentTileMargin;
            @SerializedName("FontFace")
            private String fontFace;
            @SerializedName("H1")
            private NewFont h1;
            @SerializedName("H2")
            private NewFont h2;
            @SerializedName("Subtitle")
            private NewFont subtitle;
            @SerializedName("TappIntroMargin")
            private NewMargin tappIntroMargin;
            @SerializedName("Title")
            private NewFont title;

            public void setBodyText(NewFont bodyText) {
                this.bodyText = bodyText;
            }

            public void setContentTileMargin(NewMargin contentTileMargin) {
                this.contentTileMargin = contentTileMargin;
            }

            public void setFontFace(String fontFace) {
                this.fontFace = fontFace;
            }

            public void setH1(NewFont h1) {
                this.h1 = h1;
            }

            public void setH2(NewFont h2) {
                this.h2 = h2;
            }

            public void setSubtitle(NewFont subtitle) {
                this.subtitle = subtitle;
            }

            public void setTappIntroMargin(NewMargin tappIntroMargin) {
                this.tappIntroMargin = tappIntroMargin;
            }

            public void setTitle(NewFont title) {
                this.title = title;
            }

            /**
             * Four int sides, written as 0 when never set; the same type serves ContentTileMargin,
             * TappIntroMargin and the Margin inside each NewFont.
             */
            public static class NewMargin {
                @SerializedName("Bottom")
                private int bottom;
                @SerializedName("Left")
                private int left;
                @SerializedName("Right")
                private int right;
                @SerializedName("Top")
                private int top;

                public void setBottom(int bottom) {
                    this.bottom = bottom;
                }

                public void setLeft(int left) {
                    this.left = left;
                }

                public void setRight(int right) {
                    this.right = right;
                }

                public void setTop(int top) {
                    this.top = top;
                }
            }

            /**
             * Size and LineHeight are ints written as 0 when unset, while Margin drops out when
             * null; a NewMargin object passed to several fonts is written once per font.
             */
            public static class NewFont {
                @SerializedName("LineHeight")
                private int lineHeight;
                @SerializedName("Margin")
                private NewMargin margin;
                @SerializedName("Size")
                private int size;

                public void setLineHeight(int lineHeight) {
                    this.lineHeight = lineHeight;
                }

                public void setMargin(NewMargin margin) {
                    this.margin = margin;
                }

                public void setSize(int size) {
                    this.size = size;
                }
            }
        }
    }

    /**
     * Every value may be null when nobody is logged in.
     */
    public static class NewAppUser {
        /**
         * Every field but the numeric user id is a string, so when nobody is logged in that id is
         * still written, as 0, while unset strings are left out.
         */
        @SerializedName("FacebookID")
        private String facebookID;
        @SerializedName("FacebookAccessToken")
        private String facebookAccessToken;
        @SerializedName("FacebookUserName")
        private String facebookUserName;
        @SerializedName("PersonID")
        private String personID;
        @SerializedName("TobitUserID")
        private int tobitUserID;
        @SerializedName("TobitAccessToken")
        private String tobitAccessToken;
        @SerializedName("FirstName")
        private String firstName;
        @SerializedName("LastName")
        private String lastName;
        /**
         * FullName is set on its own and is not built from FirstName and LastName here; each
         * setter stores exactly what it is given.
         */
        @SerializedName("FullName")
        private String fullName;
        @SerializedName("Language")
        private String language;

        public void setFacebookID(String facebookID) {
            this.facebookID = facebookID;
        }

        public void setFacebookAccessToken(String facebookAccessToken) {
            this.facebookAccessToken = facebookAccessToken;
        }

        public void setFacebookUserName(String facebookUserName) {
            this.facebookUserName = facebookUserName;
        }

        public void setPersonID(String personID) {
            this.personID = personID;
        }

        /**
         * Passing 0 gives the same output as never calling this setter.
         */
        public void setTobitUserID(int tobitUserID) {
            this.tobitUserID = tobitUserID;
        }

        public void setTobitAccessToken(String tobitAccessToken) {
            this.tobitAccessToken = tobitAccessToken;
        }

        public void setFirstName(String firstName) {
            this.firstName = firstName;
        }

        public void setLastName(String lastName) {
            this.lastName = lastName;
        }

        public void setFullName(String fullName) {
            this.fullName = fullName;
        }

        public void setLanguage(String language) {
            this.language = language;
        }
    }
}
