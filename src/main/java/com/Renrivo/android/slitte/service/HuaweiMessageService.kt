package com.Renrivo.android.slitte.service

import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat
import com.Renrivo.android.slitte.SlitteApp

/** Checks for Huawei Mobile Services (the HMS core package) on the device. */
object HuaweiMessageService {
    private const val HMS_PACKAGE = "com.huawei.hwid"

    @JvmStatic
    fun isHuaweiServicesAvailable(): Boolean {
        val packageManager = SlitteApp.appContext?.packageManager ?: return false
        return try {
            packageManager.getApplicationInfo(HMS_PACKAGE, 0).enabled
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /** @throws PackageManager.NameNotFoundException when HMS is not installed */
    @JvmStatic
    fun getHuaweiServicesVersionCode(): Int {
        val packageManager = SlitteApp.appContext?.packageManager
            ?: throw IllegalStateException("No app context")
        val packageInfo = packageManager.getPackageInfo(HMS_PACKAGE, 0)
        return PackageInfoCompat.getLongVersionCode(packageInfo).toInt()
    }
}
