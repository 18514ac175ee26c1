/*
 * Holds the ids and parameter strings of the imprint and privacy tapps; there are no setters or
 * constructor arguments, so unset ids read 0 and unset parameters read null.
 */
package com.Renrivo.android.chayns.api.models;

/**
 * Legal notice and privacy tapps of the site.
 */
public class Imprint {
    private int imprintTappId;
    private String imprintParam;
    private int privacyTappId;
    private String privacyParam;

    public int getImprintTappId() {
        return imprintTappId;
    }

    public String getImprintParam() {
        return imprintParam;
    }

    public int getPrivacyTappId() {
        return privacyTappId;
    }

    public String getPrivacyParam() {
        return privacyParam;
    }
}
