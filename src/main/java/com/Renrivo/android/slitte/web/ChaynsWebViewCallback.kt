/*
 * Key type for IChaynsWebView's setCallback, hasCallback, getCallback and removeCallback, and for
 * the callbacks WebDialogWrapper fires on a shown dialog's web view.
 */
package com.Renrivo.android.slitte.web

/**
 * Keys of the callbacks a page registers on its web view (one callback per key).
 */
enum class ChaynsWebViewCallback {
    ACCESS_TOKEN_CHANGE,
    BACK_BUTTON,
    BLUETOOTH_ENABLED,
    CLOSE_COMMUNICATION_VIEW,
    CLOSE_INTERNAL,
    DAVID_SERVER_CHANGE,
    DESIGN_SETTING_CHANGE,
    DISABLE_BACK_NAVIGATION,
    FILE_CHOOSER,
    GEO_LOCATION,
    LOGIN,
    NETWORK_LISTENER,
    NFC_RECOGNITION,
    NFC_RFID,
    ON_TAPP_VISIBILITY_CHANGED,
    QR_CODE,
    QR_CODE_ADVANCED,
    RECONFIRMLOGIN,
    REFRESH_REQUESTED,
    REQUEST_PERMISSION,
    SPEECH_TO_TEXT
}
