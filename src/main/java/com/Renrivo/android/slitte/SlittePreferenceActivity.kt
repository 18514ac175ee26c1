/*
 * Hosts the settings screen. onCreate puts a single SlittePreferenceFragment into the content view
 * through the framework fragment manager; after a recreation it reuses the fragment found by its
 * tag, so a second copy is never added. The fragment's callback manager is reached through
 * getCallbackManager and also gets the activity's own results. The action bar's up arrow takes the
 * same path as back.
 */
package com.Renrivo.android.slitte

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.Renrivo.android.slitte.fragments.preference.SlittePreferenceFragment
import com.facebook.CallbackManager
import com.tobit.javaLogger.Log

/**
 * Settings screen. SlittePreferenceFragment is a framework fragment and lives in the framework
 * fragment manager; back pops both fragment back stacks before the screen closes.
 */
class SlittePreferenceActivity : AppCompatActivity() {

    private var preferenceFragment: SlittePreferenceFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(TAG, "onCreate")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        @Suppress("DEPRECATION")
        val manager = fragmentManager
        // A fragment restored after recreation is found by its tag.
        preferenceFragment = manager.findFragmentByTag(FRAGMENT_TAG) as? SlittePreferenceFragment
        if (preferenceFragment == null) {
            val fragment = SlittePreferenceFragment()
            manager.beginTransaction().replace(android.R.id.content, fragment, FRAGMENT_TAG).commit()
            preferenceFragment = fragment
        }
    }

    /**
     * Null until onCreate has set the fragment.
     */
    fun getCallbackManager(): CallbackManager? = preferenceFragment?.callbackManager

    @Suppress("DEPRECATION")
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results of requests the fragment started go to the fragment itself; these are the
        // activity's own (e.g. a login started by a web page call).
        getCallbackManager()?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up runs the dispatcher, so it closes the screen exactly as back does.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    companion object {
        private const val TAG = "SlittePreferenceActivity"
        private const val FRAGMENT_TAG = "SlittePreferenceFragment"
    }
}
