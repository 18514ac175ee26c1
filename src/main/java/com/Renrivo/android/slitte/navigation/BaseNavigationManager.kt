package com.Renrivo.android.slitte.navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment

/**
 * Finds the fragments the activity shows. Tapps shown in a ChaynsLocationFragment carry their
 * tapp id as INTENT_FRAGMENT_TAPPID.
 */
class BaseNavigationManager(private val activity: FragmentActivity) {

    /** The info center is the app's first tapp. */
    val infoCenterTappId: Int
        get() = SlitteApp.firstTappId

    val openChaynsLocationFragment: ChaynsLocationFragment?
        get() = activity.supportFragmentManager.fragments
            .filterIsInstance<ChaynsLocationFragment>()
            .lastOrNull { !it.isHidden }

    fun getFragmentById(id: Int): Fragment? =
        activity.supportFragmentManager.fragments
            .filterIsInstance<ChaynsLocationFragment>()
            .firstOrNull { it.fragmentTappId == id }
}
