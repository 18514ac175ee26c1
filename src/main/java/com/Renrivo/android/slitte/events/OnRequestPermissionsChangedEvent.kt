/*
 * Event carrying a single flag for whether a permission request succeeded.
 */
package com.Renrivo.android.slitte.events

class OnRequestPermissionsChangedEvent(val isSuccess: Boolean)
