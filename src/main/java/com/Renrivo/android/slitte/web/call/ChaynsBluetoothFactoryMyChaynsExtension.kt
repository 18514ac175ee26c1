package com.Renrivo.android.slitte.web.call

import android.app.Activity
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.tobit.javaLogger.Log
import com.tobit.loggerInterface.LogData

/**
 * BLE scanning needs the device's radio, so this keeps only the scan state and answers every
 * request with an empty result.
 */
class ChaynsBluetoothFactoryMyChaynsExtension private constructor() {

    private var isScanning = false

    fun startBleBeaconSearch(start: Boolean, callback: Callback<FindBleAirdentifyCall.FindBleDevicesRetValue>, callbackIndex: Int?,
                             activity: Activity?, airdentifyKey: String?) {
        isScanning = start
        Log.v(TAG, "startBleBeaconSearch", LogData().add("start", start).add("callbackIndex", callbackIndex)
                .add("activity", activity?.localClassName).add("airdentifyKey", airdentifyKey))
        callback.callback(FindBleAirdentifyCall.FindBleDevicesRetValue())
    }

    fun getBleDevices(callback: Callback<GetBleDevicesCall.GetBleDevicesRetValue>, callbackIndex: Int?, webView: IChaynsWebView) {
        Log.v(TAG, "getBleDevices", LogData().add("scanning", isScanning).add("callbackIndex", callbackIndex)
                .add("tag", webView.tag?.toString()))
        callback.callback(GetBleDevicesCall.GetBleDevicesRetValue())
    }

    companion object {
        private const val TAG = "ChaynsBluetoothFactoryMyChaynsExtension"
        private val sharedInstance = ChaynsBluetoothFactoryMyChaynsExtension()

        @JvmStatic
        fun getInstance(): ChaynsBluetoothFactoryMyChaynsExtension = sharedInstance
    }
}
