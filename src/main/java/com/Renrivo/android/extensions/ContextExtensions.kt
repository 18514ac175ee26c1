/*
 * Wraps two platform calls whose API changed between Android versions. One reads a package's
 * installer, using the install-source API where it exists. The other starts a service and falls
 * back to a foreground start when the background start is refused.
 */
package com.Renrivo.android.extensions

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.tobit.javaLogger.Log

private const val TAG = "ContextExtensions"

/** Installer of the package, or null when unknown or on failure. */
fun PackageManager.getInstallerPackageNameNew(packageName: String): String? {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getInstallSourceInfo(packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            getInstallerPackageName(packageName)
        }
    } catch (e: Exception) {
        // Any failure, such as an unknown package name, is logged and turned into null instead of
        // being thrown.
        Log.w(TAG, e, "getInstallerPackageNameNew failed for $packageName")
        null
    }
}

/**
 * Starts the service. From API 26 on, a start that the system refuses because the app is in the
 * background is retried as a foreground service.
 */
fun Context.startServiceIntent(intent: Intent) {
    try {
        startService(intent)
    } catch (e: IllegalStateException) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.w(TAG, e, "startService refused, starting as foreground service")
            startForegroundService(intent)
        } else {
            // Before API 26 there is no foreground fallback, so the original exception reaches the
            // caller.
            throw e
        }
    }
}
