package com.Renrivo.android.slitte.scanner.views

import android.content.Context
import com.Renrivo.android.slitte.utils.Preferences
import com.tobit.javaLogger.Log

/** Camera preview of the QR scanner. */
class CameraPreview {

    companion object {
        private const val TAG = "CameraPreview"

        /** Leaves the permanent scan mode, so the scanner starts in its normal mode. */
        @JvmStatic
        fun resetPermanentMode(context: Context) {
            Preferences.removePreference(context, "PREF_QR_SCANNER_PERMANENT_MODE")
            Log.v(TAG, "resetPermanentMode")
        }
    }
}
