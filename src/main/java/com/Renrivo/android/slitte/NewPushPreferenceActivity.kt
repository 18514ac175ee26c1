/*
 * Builds a settings screen in code: a padded vertical list of check boxes inside a scroll view,
 * one per preference key. Each box reads its stored value when it is created and writes the new
 * value on every change, so there is no separate save step. The up arrow only finishes the
 * activity.
 */
package com.Renrivo.android.slitte

import android.os.Bundle
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.appcompat.app.AppCompatActivity
import com.Renrivo.android.slitte.util.TextStrings
import com.Renrivo.android.slitte.utils.Preferences
import com.tobit.javaLogger.Log

/**
 * Push settings: one check box per push topic and per way a push is announced, each stored in
 * the default SharedPreferences (all on by default).
 */
class NewPushPreferenceActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.v(TAG, "onCreate")
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Converts 16 dp to px with the density; at density 3 the padding is 48 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val rows = LinearLayout(this)
        rows.orientation = LinearLayout.VERTICAL
        rows.setPadding(padding, padding, padding, padding)

        listOf(
            "PREF_PUSH_TOPIC_EMAIL" to TextStrings.PushSettings.PushTopics.getEmail(),
            "PREF_PUSH_TYPE_DISPLAY" to TextStrings.PushSettings.PushTypes.getDisplay(),
            "PREF_PUSH_TYPE_VIBRATION" to TextStrings.PushSettings.PushTypes.getVibration(),
            "PREF_PUSH_TYPE_SOUND" to TextStrings.PushSettings.PushTypes.getSound()
        ).forEach { (key, title) -> rows.addView(createRow(key, title)) }

        val scrollView = ScrollView(this)
        scrollView.addView(rows)
        setContentView(scrollView)
    }

    private fun createRow(key: String, title: String): CheckBox {
        val checkBox = CheckBox(this)
        checkBox.text = title
        checkBox.isChecked = Preferences.getPreference(this, key, true)
        // The listener is attached after the initial isChecked, so loading the stored value does
        // not write it back or log a change.
        checkBox.setOnCheckedChangeListener { _, checked ->
            Log.v(TAG, "$key: $checked")
            Preferences.setPreference(this, key, checked)
        }
        return checkBox
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        private const val TAG = "NewPushPreferenceActivity"
    }
}
