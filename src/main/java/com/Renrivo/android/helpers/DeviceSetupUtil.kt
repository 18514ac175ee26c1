/*
 * Opens the setup pages for a new device or a beacon in SimpleWebActivity. Both entry points
 * accept a nullable activity and only log when it is missing. The URL comes from string resources
 * and the title from the app's text strings. openPage packs both into the intent, together with a
 * flag that asks for authentication to be sent.
 */
package com.Renrivo.android.helpers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.Renrivo.android.extensions.addUrlParams
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.web.SimpleWebActivity
import com.tobit.javaLogger.Log

class DeviceSetupUtil {

    companion object {
        private const val TAG = "DeviceSetupUtil"

        /** Opens the "set up new device" page; [data] (e.g. a setup key) is passed as URL param. */
        fun executeSwitchToSetupNewDevicePage(activity: Activity?, data: String?) {
            if (activity == null) {
                Log.w(TAG, "executeSwitchToSetupNewDevicePage without activity")
                return
            }
            var url = activity.getString(R.string.setup_new_device_url)
            if (!data.isNullOrEmpty()) {
                // The data is URL-encoded before addUrlParams, so an & or = inside it stays part
                // of the value; a data parameter already in the resource URL is replaced, not
                // duplicated.
                url = url.addUrlParams("data=" + Uri.encode(data))
            }
            openPage(activity, url, TextStrings.Settings.Devices.getAddNewDeviceTitle())
        }

        fun executeSwitchToBeaconSetup(activity: Activity?) {
            if (activity == null) {
                Log.w(TAG, "executeSwitchToBeaconSetup without activity")
                return
            }
            openPage(
                activity,
                activity.getString(R.string.beacon_setup_url),
                TextStrings.Settings.Devices.getAddBeaconTitle()
            )
        }

        private fun openPage(activity: Activity, url: String, title: String) {
            Log.v(TAG, "openPage $url")
            // The URL goes in the external-URL extra, so SimpleWebActivity receives a full address
            // rather than a page id.
            val intent = Intent(activity, SimpleWebActivity::class.java)
                .putExtra(SimpleWebActivity.INTENT_EXTRA_URL_EXTERN, url)
                .putExtra(SimpleWebActivity.INTENT_EXTRA_TITLE, title)
                .putExtra("INTENT_EXTRA_SEND_AUTH", true)
            activity.startActivity(intent)
        }
    }
}
