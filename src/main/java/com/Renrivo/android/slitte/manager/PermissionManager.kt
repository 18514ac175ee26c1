package com.Renrivo.android.slitte.manager

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.Renrivo.android.slitte.utils.Preferences
import com.tobit.javaLogger.Log

object PermissionManager {
    private const val TAG = "PermissionManager"
    private const val REQUEST_CODE_NOTIFICATIONS = 7101
    private val PHOTO_PERMISSIONS = setOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_MEDIA_IMAGES
    )

    @Volatile
    private var photoPermissionRequestOpen = false

    init {
        // Every ActivityCompat/ActivityResult permission request passes this delegate, so photo
        // and camera requests are seen whoever makes them.
        val previous = ActivityCompat.getPermissionCompatDelegate()
        ActivityCompat.setPermissionCompatDelegate(object : ActivityCompat.PermissionCompatDelegate {
            override fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int): Boolean {
                if (permissions.any { it in PHOTO_PERMISSIONS }) {
                    onPhotoPermissionRequested(activity)
                }
                return previous?.requestPermissions(activity, permissions, requestCode) ?: false
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
                return previous?.onActivityResult(activity, requestCode, resultCode, data) ?: false
            }
        })
    }

    /** Asks once for the notification permission (API 33+). */
    fun checkAndShowNotificationPermission(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return
        }
        if (Preferences.getPreference(activity, "PREF_NOTIFICATION_PERMISSION_REQUESTED", false)) {
            return
        }
        Preferences.setPreference(activity, "PREF_NOTIFICATION_PERMISSION_REQUESTED", true)
        Log.v(TAG, "Request notification permission")
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_CODE_NOTIFICATIONS)
    }

    /** True from a photo/camera permission request until its activity is resumed again. */
    fun isPhotoPermissionRequestOpen(): Boolean = photoPermissionRequestOpen

    private fun onPhotoPermissionRequested(activity: Activity) {
        photoPermissionRequestOpen = true
        val application = activity.application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(resumed: Activity) {
                if (resumed === activity) close()
            }

            override fun onActivityDestroyed(destroyed: Activity) {
                if (destroyed === activity) close()
            }

            private fun close() {
                photoPermissionRequestOpen = false
                application.unregisterActivityLifecycleCallbacks(this)
            }

            override fun onActivityCreated(created: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(started: Activity) {}
            override fun onActivityPaused(paused: Activity) {}
            override fun onActivityStopped(stopped: Activity) {}
            override fun onActivitySaveInstanceState(saved: Activity, outState: Bundle) {}
        })
    }
}
